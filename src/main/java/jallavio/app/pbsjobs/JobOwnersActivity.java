/*
 * Lists job owners from the cluster's JobsData owner query and returns the tapped owner's user
 * name as the activity result. The Cluster arrives serialized under KEY_CLUSTER and its host name
 * selects the store; the cursor and store live from onCreate to onDestroy, and a JOBS_UPDATED
 * broadcast requeries the cursor so the list follows new data.
 */
package jallavio.app.pbsjobs;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class JobOwnersActivity extends ListActivity
{
    /**
     * Binds the cursor's username column to the owner text view in each row.
     */
    private static String[] FROM = { "username" };
    private static int[]    TO   = { R.id.owner_item_owner };
    private JobsData jobs;
    private SimpleCursorAdapter adapter;
    private Cursor cursor;
    private IntentFilter intentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_owners);
        Intent intent = getIntent();
        Cluster cluster = (Cluster)intent.getSerializableExtra(JobsActivity.KEY_CLUSTER);
        jobs = new JobsData(this, cluster.getHostname());
        jobs.open();

        intentFilter = new IntentFilter();
        intentFilter.addAction("JOBS_UPDATED");
        registerReceiver(updatedJobsReceiver, intentFilter);

        cursor = jobs.getJobOwnerQuery();
        adapter = new SimpleCursorAdapter(this, R.layout.owner_item, cursor, FROM, TO);
        setListAdapter(adapter);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        cursor.close();
        jobs.close();
        unregisterReceiver(updatedJobsReceiver);
    }

    public void onListItemClick(ListView parent, View view, int position, long id)
    {
        // The cursor is moved to the tapped row before its first column is read.
        cursor.moveToPosition(position);
        // The intent is only handed back through setResult, so the caller reads the username extra
        // from it.
        Intent intent = new Intent(this, JobDetailActivity.class);
        Bundle extras = new Bundle();
        extras.putString("username", cursor.getString(0));
        intent.putExtras(extras);

        setResult(RESULT_OK, intent);
        finish();
    }

    private BroadcastReceiver updatedJobsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent i)
        {
            cursor.requery();
            adapter.notifyDataSetChanged();
        }
    };
}
