/*
 * Shows every field of one job and refreshes it when a JOBS_UPDATED broadcast arrives. The
 * launching intent carries the cluster's host name as a string under KEY_CLUSTER and the Job under
 * KEY_JOB; the cluster name selects the JobsData store, which stays open from onCreate to
 * onDestroy. On each broadcast the job is looked up again by the id on screen and all views are
 * rewritten.
 */
package jallavio.app.pbsjobs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

public class JobDetailActivity extends Activity
{
	public static String KEY_JOB = "job";
    private Job job;
    private JobsData jobsData;
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String cluster = extras.getString(JobsActivity.KEY_CLUSTER);
        job = (Job) extras.getSerializable(KEY_JOB);

        jobsData = new JobsData(this, cluster);
        jobsData.open();

        // Registering before setContentView works because onReceive runs on the main thread, which
        // is busy with onCreate until it returns.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("JOBS_UPDATED");
        registerReceiver(updatedJobsReceiver, intentFilter);

        setContentView(R.layout.job_detail);
        updateViews();
    }

    private void updateViews()
    {
        ((TextView)findViewById(R.id.job_detail_jobid)).setText(job.getJobId());
        ((TextView)findViewById(R.id.job_detail_owner)).setText(job.getOwner());
        ((TextView)findViewById(R.id.job_detail_queue)).setText(job.getQueue());
        ((TextView)findViewById(R.id.job_detail_jobname)).setText(job.getJobName());
        ((TextView)findViewById(R.id.job_detail_session)).setText(job.getSessionId());
        ((TextView)findViewById(R.id.job_detail_nodecount)).setText(job.getNodeCount());
        ((TextView)findViewById(R.id.job_detail_tasksreq)).setText(job.getTasksReq());
        ((TextView)findViewById(R.id.job_detail_memoryreq)).setText(job.getMemoryReq());
        ((TextView)findViewById(R.id.job_detail_timereq)).setText(job.getTimeReq());
        ((TextView)findViewById(R.id.job_detail_status)).setText(job.getStatus());
        ((TextView)findViewById(R.id.job_detail_elapsedtime)).setText(job.getElapsedTime());
        ((TextView)findViewById(R.id.job_detail_nodes)).setText(job.getNodes());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The receiver and the store are released here to match their creation in onCreate.
        unregisterReceiver(updatedJobsReceiver);
        jobsData.close();
    }

    private BroadcastReceiver updatedJobsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent i)
        {
            // The id is read from the screen rather than from job, because this handler replaces
            // job.
            String jobId = ((TextView)findViewById(R.id.job_detail_jobid)).getText().toString();
            job = jobsData.getJob(jobId);
            updateViews();
        }
    };

}
