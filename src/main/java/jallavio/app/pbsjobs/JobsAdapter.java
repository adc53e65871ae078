/*
 * Binds each job row from the JobsData cursor to a checkbox, job id, user name and elapsed time.
 * Checkbox changes are written straight back to JobsData, so the selection survives requeries.
 */
package jallavio.app.pbsjobs;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class JobsAdapter extends CursorAdapter {

	LayoutInflater inflater;
	private JobsData jobsData;

	public JobsAdapter(Context context, Cursor c, JobsData jobsData) {
		super(context, c);
		this.jobsData = jobsData;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.job_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String jobid = cursor.getString(JobsData.JOBID_IDX);
		CheckBox cb = (CheckBox) view.findViewById(R.id.job_item_checkbox);
		// Detaching the listener first stops a recycled view from writing the selected state from
		// the cursor back into JobsData as the box is set.
		cb.setOnCheckedChangeListener(null);
		cb.setChecked(cursor.getInt(JobsData.SELECTED_IDX)==1);
		cb.setEnabled(true);
		// The tag carries the job id, so the shared listener knows which job changed.
		cb.setTag(jobid);		
		cb.setOnCheckedChangeListener(getOnCheckChangeListener());
		
		TextView tv = (TextView) view.findViewById(R.id.jobid);
		tv.setText(jobid);
		String status  = cursor.getString(JobsData.STATUS_IDX);
		// The job id colour follows the status letter, and any letter other than these three shows
		// yellow.
		if (status.equals("R")) {
			tv.setTextColor(Color.GREEN);
		} else if (status.equals("H")) {
			tv.setTextColor(Color.RED);
		} else if (status.equals("C")) {
			tv.setTextColor(Color.CYAN);
			// The listener is attached again by now, so a selected job with status C is also
			// cleared in JobsData.
			cb.setChecked(false);
			cb.setEnabled(false);
		} else {
			tv.setTextColor(Color.YELLOW);
		}

		tv = (TextView) view.findViewById(R.id.username);
		tv.setText(cursor.getString(JobsData.USERNAME_IDX));

		tv = (TextView) view.findViewById(R.id.time);
		tv.setText(cursor.getString(JobsData.ELAPSED_TIME_IDX));
	}
	
	private CompoundButton.OnCheckedChangeListener getOnCheckChangeListener() {
		return new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String jobid = (String) buttonView.getTag();
				// Skips boxes that carry no job id tag.
				if (jobid != null) {
					jobsData.setSelected(jobid, isChecked);
				}
			}
		};
	}

}
