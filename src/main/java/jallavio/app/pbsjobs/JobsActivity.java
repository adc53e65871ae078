/*
 * Shows the stored jobs for one cluster, received as a serializable extra, in a checkable list,
 * and sends actions on the selected jobs to a bound JobsService. JobsData and the list cursor are
 * created only when the service connects, so every use of jobs, cursor or adapter depends on that
 * callback having run. A JOBS_UPDATED broadcast reruns the current query and refreshes the count,
 * host and sync-time text. An optional owner filter is picked in JobOwnersActivity and kept across
 * recreation under "username". That filter narrows both the query and the owner label.
 */
package jallavio.app.pbsjobs;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class JobsActivity extends ListActivity {
	
	/**
	 * Extra key for the Cluster object this screen receives. It is also reused to pass only the
	 * hostname string to JobDetailActivity.
	 */
	public static String KEY_CLUSTER = "cluster";
	/**
	 * Request code that marks the owner picker's result in onActivityResult.
	 */
	private static int OWNER_CODE = 100;
	private Cluster cluster;
	private JobsData jobs = null;
	private Cursor cursor = null;
	private CursorAdapter adapter;
	private IntentFilter intentFilter;
	private JobsService boundService;
	private boolean isBound;
	/**
	 * Username the list is filtered by; null means all jobs and shows the label "All".
	 */
	private String owner;


	/**
	 * Binding is asynchronous, so onCreate returns before this runs and the list stays without an
	 * adapter until then.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			boundService = ((JobsService.JobsBinder) service).getService();
			isBound = true;		

			jobs = new JobsData(JobsActivity.this, cluster.getHostname()).open();
			// An owner restored with the screen filters the list as it does the label.
			cursor = (owner != null) ? jobs.getJobsQuery(owner) : jobs.getJobsQuery();
			initializeAdapter();
		}

		// Leaves jobs and cursor open; onDestroy closes them.
		public void onServiceDisconnected(ComponentName className) {
			isBound = false;
			boundService = null;
		}		  
	};

	/**
	 * Reruns whatever query the cursor was built with, so an owner filter stays in force, then
	 * redraws the rows and the header and footer text.
	 */
	private BroadcastReceiver updatedJobsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			cursor.requery();
            adapter.notifyDataSetChanged();
			setViewText();
		}
	};

	/**
	 * Requires cursor and jobs to be set already, which the service connection does just before
	 * calling this.
	 */
	private void initializeAdapter() {
		adapter = new JobsAdapter(this, cursor, jobs);
		setListAdapter(adapter);
		setViewText();		
		setJobOwnerText();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		this.cluster = (Cluster) intent.getSerializableExtra(KEY_CLUSTER);
		setContentView(R.layout.jobs);
		getListView().setOnCreateContextMenuListener(this);
		// Registered here and unregistered in onDestroy, so the pair spans the whole life of the
		// screen.
		intentFilter = new IntentFilter();
		intentFilter.addAction("JOBS_UPDATED");
		registerReceiver(updatedJobsReceiver, intentFilter);

		// BIND_AUTO_CREATE starts the service if it is not running; onServiceConnected is called
		// later.
		doBindService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onRestoreInstanceState runs before onResume, so a restored owner reaches the label here.
		setJobOwnerText();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(updatedJobsReceiver);
		// Either may still be null if the service never connected.
		if (cursor != null)
			cursor.close();
		if (jobs != null)
			jobs.close();

		doUnbindService();
	}

	private void doUnbindService() {
		// Unbinds only after a connection was made; clearing isBound makes a second call do
		// nothing.
		if (isBound) {
			unbindService(serviceConnection);
			isBound = false;
		}
	}

	@Override
	public void onListItemClick(ListView parent, View view, int position, long id) {
		// The list row id is the key into JobsData; the detail screen gets the hostname string
		// rather than the Cluster.
		Job job = jobs.getJob(id);
		Intent intent = new Intent(this, JobDetailActivity.class);
		Bundle extras = new Bundle();
		extras.putString(JobsActivity.KEY_CLUSTER, cluster.getHostname());
		extras.putSerializable(JobDetailActivity.KEY_JOB, job);
		intent.putExtras(extras);
		startActivity(intent);
	}

	private void setJobOwnerText() {
		TextView tv = (TextView) findViewById(R.id.jobs_owner);
		if (owner != null)
			tv.setText(owner);
		else
			tv.setText("All");

	}

	private void doBindService() {
		Intent intent = new Intent(this, JobsService.class);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}

	private void setViewText() {
		setJobHeaderText();
		setJobFooterText();
	}

	private void setJobHeaderText() {
		TextView tv = (TextView) findViewById(R.id.jobs_count);
		tv.setText(Integer.toString(cursor.getCount()));

		tv = (TextView) findViewById(R.id.jobs_host);
		// Shows "gateway : cluster" when the service has a gateway, and a notice otherwise.
		if (isBound && boundService.getGateway() != null) {
			tv.setText(boundService.getGateway().getHostname() + " : " + cluster.getHostname());
		} else
			tv.setText("No Host Connection");
	}

	private void setJobFooterText() {
		TextView tv = (TextView) findViewById(R.id.jobs_synctime);
		tv.setText(jobs.getLastSyncTime());
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		createMenu(menu);

		return true;
	}

	private void createMenu(Menu menu) {
		// Each item carries its own click listener, which handles the click before
		// onOptionsItemSelected is reached.
		MenuItem item = menu.add(0,0,0, "Delete Jobs");
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// The selected set is read from JobsData, where the adapter's checkboxes record
				// each change.
				boundService.deleteJobs(jobs.getSelectedJobs(), cluster);
				return true;
			}
		});
		item = menu.add (0,1,0, "Hold Jobs");
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {
				boundService.holdJobs(jobs.getSelectedJobs(), cluster);
				return true;
			}
		});
		item = menu.add (0,2,0, "Resume Jobs");
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				boundService.releaseJobs(jobs.getSelectedJobs(), cluster);
				return true;
			}
		});

		item = menu.add (0,3,0, "Refresh");
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
	    		boundService.updateJobs(cluster);
	    		return true;
	    	}
	    });

		item = menu.add (0,4,0, "Select All");
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
	    		// With a filter active, only that owner's jobs are marked; the requery then
	    		// redraws the checkboxes from the stored flags.
	    		if (owner != null)
	    			jobs.selectAll(owner);
				else
					jobs.selectAll();
	    		cursor.requery();
	    		adapter.notifyDataSetChanged();
	    		return true;
	    	}
	    });

		item = menu.add (0,5, 0, "Clear Selection");
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
	    		jobs.clearSelection();
	    		cursor.requery();
	    		adapter.notifyDataSetChanged();
	    		return true;
	    	}
	    });

		item = menu.add(0, 6, 0, "Job Owners");
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	    	public boolean onMenuItemClick(MenuItem item) {
	    		Intent intent = new Intent(getBaseContext(), JobOwnersActivity.class);
	    		intent.putExtra(KEY_CLUSTER, cluster);
	    		// The chosen username comes back in onActivityResult under OWNER_CODE.
	    		startActivityForResult(intent, OWNER_CODE);
	    		return true;
	    	}
	    });

		item = menu.add(0, 7, 0, "Show All Jobs");
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	    	public boolean onMenuItemClick(MenuItem item) {
	    		// changeCursor closes the previous cursor, and clearing owner makes the label read
	    		// "All" again.
	    		cursor = jobs.getJobsQuery();
	    		adapter.changeCursor(cursor);
	    		setViewText();
	    		owner = null;
	    		setJobOwnerText();
	    		return true;
	    	}
		});


		// This item has no listener, so clicking it starts CommandActivity with the cluster
		// through its attached intent.
		Intent intent = new Intent(this, CommandActivity.class);
		item = menu.add(0, 8, 0, "Command");
		intent.putExtra(KEY_CLUSTER, cluster);
		item.setIntent(intent);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return menuChoice(item);
	}

	/**
	 * Returning false lets an item with no listener, such as Command, fall through to its attached
	 * intent.
	 */
	private boolean menuChoice(MenuItem item) {		
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A cancelled picker leaves the current filter and cursor unchanged.
		if (requestCode == OWNER_CODE && resultCode == RESULT_OK) {
			Bundle extras = intent.getExtras();
			owner = extras.getString("username");
			// The filtered cursor replaces the old one, which changeCursor closes.
			cursor = jobs.getJobsQuery(owner);
			adapter.changeCursor(cursor);
            adapter.notifyDataSetChanged();
			setViewText();
			setJobOwnerText();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null owner is saved as null and restores to the unfiltered list.
		outState.putString("username", owner);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		owner = savedInstanceState.getString("username");
	}

}
