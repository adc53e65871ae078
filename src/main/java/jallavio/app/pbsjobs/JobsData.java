/*
 * Keeps a local SQLite store of batch-queue jobs for one cluster, plus a one-row table holding the
 * last sync time. Callers open() the store, then write jobs with update(), which inserts or
 * overwrites by job id, and read them back as Cursors or Job objects. A sync pass is expected to
 * call setAllJobsToStopTracking(), then update() every job still reported, then
 * deleteJobsNoLongerTracked() and setLastSyncTime(); getDeletedJobCount() then reports how many
 * rows that pass removed. Selection flags are kept per row, so a choice of jobs outlives reloads.
 */
package jallavio.app.pbsjobs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class JobsData {

	public static final String KEY_ID = "_id";
	public static final String KEY_JOBID = "job_id";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_QUEUE = "queue";
	public static final String KEY_JOBNAME = "job_name";
	public static final String KEY_SESSION_ID = "session_id";
	public static final String KEY_NODE_COUNT = "node_count";
	public static final String KEY_STATUS = "status";
	public static final String KEY_ELAPSED_TIME = "elapsed_time";
	public static final String KEY_ELAPSED_TIME_MINUTES = "elapsed_time_minutes";
	public static final String KEY_NODES = "nodes";
	public static final String KEY_TASKS_REQ = "tasks_req";
	public static final String KEY_MEMORY_REQ = "memory_req";
	public static final String KEY_TIME_REQ = "time_req";
	public static final String KEY_SELECTED = "selected";
	public static final String KEY_BEGIN_TRACKING = "begin_tracking";
	public static final String KEY_STOP_TRACKING = "stop_tracking";
	public static final String KEY_LAST_SYNC_TIME = "last_sync_time";
	public static int LAST_SYNC_TIME_IDX = 1;

	/**
	 * Column indexes: 0 is reserved for the unique row index
	 * */
	public static final int ID_IDX = 0;
	/**
	 * These positions match the order of FROM_JOBS, and cursorToJob reads by position, so any
	 * cursor built from FROM_JOBS can be read with them; reordering either side breaks that
	 * mapping.
	 */
	public static final int JOBID_IDX = 1;
	public static final int USERNAME_IDX = 2;
	public static final int QUEUE_IDX = 3;
	public static final int JOBNAME_IDX = 4;
	public static final int SESSION_ID_IDX = 5;
	public static final int NODE_COUNT_IDX = 6;
	public static final int STATUS_IDX = 7;
	public static final int ELAPSED_TIME_IDX = 8;
	public static final int NODES_IDX = 9;
	public static final int TASKS_REQ_IDX = 10;
	public static final int MEMORY_REQ_IDX = 11;
	public static final int TIME_REQ_IDX = 12;
	public static final int SELECTED_IDX = 13;
	public static final int BEGIN_TRACKING_IDX = 14;
	public static final int STOP_TRACKING_IDX = 15;
	public static final int ELAPSED_TIME_MINUTES_IDX = 16;
	
	private static final String DATABASE_NAME = "jobs.db";
	/**
	 * Set by the constructor before the helper is built, because DatabaseHelper passes it to
	 * SQLiteOpenHelper as the file name.
	 */
	private static String databaseName;
	private static final String DATABASE_TABLE = "jobs";
	private static final String SYNC_TABLE = "sync";
	private static final int DATABASE_VERSION = 10;
	
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"; 
	
	// PBS job statuses and their abbreviations.
	public static final String STATUS_COMPLETE = "C";
	public static final String STATUS_EXITING = "E";
	public static final String STATUS_HOLD = "H";
	public static final String STATUS_QUEUED = "Q";
	public static final String STATUS_RUNNING = "R";
	public static final String STATUS_MOVED = "T";
	public static final String STATUS_WAITING = "W";
	
	/**
	 * Sorts by the numeric minutes column rather than the elapsed-time text, so a job at 10:00
	 * comes before one at 9:59 even though the text sorts the other way.
	 */
	private static final String ORDER_BY_TIME = KEY_ELAPSED_TIME_MINUTES  + " DESC";
	
	private final Context context;
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	/**
	 * Holds the row count of the most recent deleteJobsNoLongerTracked call; it stays 0 until that
	 * runs.
	 */
	private int deletedJobCount;
	
	private static String[] FROM_JOBS = {KEY_ID, KEY_JOBID, KEY_USERNAME, 
		KEY_QUEUE, KEY_JOBNAME, KEY_SESSION_ID, KEY_NODE_COUNT, KEY_STATUS, 
		KEY_ELAPSED_TIME, KEY_NODES, KEY_TASKS_REQ, KEY_MEMORY_REQ, KEY_TIME_REQ, KEY_SELECTED, KEY_BEGIN_TRACKING, KEY_STOP_TRACKING}; 

	// Database creation sql statement
	private static final String DATABASE_CREATE = 
		"create table " + DATABASE_TABLE + " ( " +
		KEY_ID + " integer primary key autoincrement, " + 
		KEY_JOBID + " text not null, " +
		KEY_USERNAME + " text not null, " + 
		KEY_QUEUE + " text not null, " +
		KEY_JOBNAME + " text not null, " +
		KEY_SESSION_ID + " text not null, " +
		KEY_NODE_COUNT + " text, " +
		KEY_STATUS + " text, " +
		KEY_ELAPSED_TIME + " text," +
		KEY_NODES + " text," + 
		KEY_TASKS_REQ + " text," + 
		KEY_MEMORY_REQ + " text," + 
		KEY_TIME_REQ + " text," + 
		KEY_SELECTED + " int," +
		KEY_BEGIN_TRACKING + " int," + 
		KEY_STOP_TRACKING + " int," + 
		KEY_ELAPSED_TIME_MINUTES + " int" + 
		");\n";
	
	// Sync table creation.
	private static final String CREATE_LAST_SYNC_TIME_TABLE = 
		"create table " + SYNC_TABLE + " ( " + 
		KEY_ID + " integer primary key autoincrement, " + 
		KEY_LAST_SYNC_TIME + " text not null" + 
		");\n"; 		
	
	/**
	 * Creates both tables on first use and migrates older schemas by version number.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, databaseName, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL(DATABASE_CREATE);
				db.execSQL(CREATE_LAST_SYNC_TIME_TABLE);
				// Need to insert the initial last_sync_time
				ContentValues initialValues = new ContentValues();
				// Readers compare against this placeholder text, and setLastSyncTime updates
				// without a where clause, so the single seeded row is the one that gets
				// overwritten.
				initialValues.put(KEY_LAST_SYNC_TIME, "None");
				db.insert(SYNC_TABLE, null, initialValues);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String query;
			// The upgrade steps are cumulative: a store at version 5 runs both blocks, one at
			// version 7 runs only the sync-table rebuild.
			if (oldVersion < 6){
				query = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + 
						KEY_ELAPSED_TIME_MINUTES + " integer not null default 0;";
				db.execSQL(query);
			}
			if (oldVersion < 10){
				// Rebuilding the sync table discards any stored sync time, so after this upgrade
				// getLastSyncTime returns "None" until the next sync.
				query = "DROP TABLE IF EXISTS " + SYNC_TABLE + ";";
				db.execSQL(query);
				db.execSQL(CREATE_LAST_SYNC_TIME_TABLE);
				// Need to insert the initial last_sync_time
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_LAST_SYNC_TIME, "None");
				db.insert(SYNC_TABLE, null, initialValues);		
			}
		}
	}

	public JobsData(Context ctx, String clusterName) {
		this.context = ctx;
		// A cluster named "alpha" gives the file "alpha_jobs.db", so each cluster has a separate
		// database.
		databaseName = clusterName + "_" + DATABASE_NAME;
		this.DBHelper = new DatabaseHelper(context);
		this.deletedJobCount = 0;
	}
	
	public int getDeletedJobCount(){
		return this.deletedJobCount;
	}

	/**
	 * Must be called before any other query or write, since db stays null until this assigns it.
	 */
	public JobsData open() throws SQLException {
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		DBHelper.close();
	}

	public void clear() {
		// Removes every job row but leaves the sync table and its stored time untouched.
		db.delete(DATABASE_TABLE, null, null); 
	}
	
	/**
	 * Matching is by job id, not by _id, so a job reported again replaces its earlier row instead
	 * of adding a duplicate.
	 */
	public void update(Job newJob){
		if (hasJob(newJob)){
			_update(newJob);
		}
		else {
			_insert(newJob);
		}
	}
	
	private boolean hasJob(Job job){
		String query = "SELECT " + KEY_JOBID + " FROM " + DATABASE_TABLE 
				+ " WHERE " + KEY_JOBID + "=?";
		
		String [] queryArgs = {job.getJobId()};
		Cursor cursor = db.rawQuery(query, queryArgs);
		// Only whether any row exists matters; the id column is selected just to have something to
		// count.
		int rowcount = cursor.getCount();
		cursor.close();
		
		return rowcount > 0;
	}
	
	private void _insert(Job job){
		// Sets the flag on the caller's Job before it is turned into column values, so the
		// caller's object also changes.
		job.setBeginTracking(true);
		// Null column hack
		db.insert(DATABASE_TABLE, null, getContentValues(job));
	}
	
	private void _update(Job job){
		// Clearing the flag marks the job as still reported, which keeps it out of
		// deleteJobsNoLongerTracked after setAllJobsToStopTracking has set it on every row.
		job.setStopTracking(false);
		String where = KEY_JOBID + "=?";
		String [] whereArgs = {job.getJobId()};
		db.update(DATABASE_TABLE, getContentValues(job), where, whereArgs);
	}
	
	private ContentValues getContentValues(Job job){
		// The selected flag is written as 1 or 0 because cursorToJob and getSelectedJobs test for
		// exactly 1.
		int selected = 0;
		if (job.isSelected()) selected = 1;
		
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_JOBID, job.getJobId());
		initialValues.put(KEY_USERNAME, job.getOwner());
		initialValues.put(KEY_QUEUE, job.getQueue());
		initialValues.put(KEY_JOBNAME, job.getJobName());
		initialValues.put(KEY_SESSION_ID, job.getSessionId());
		initialValues.put(KEY_NODE_COUNT, job.getNodeCount());
		initialValues.put(KEY_STATUS, job.getStatus());
		initialValues.put(KEY_ELAPSED_TIME, job.getElapsedTime());
		initialValues.put(KEY_NODES, job.getNodes());
		initialValues.put(KEY_TASKS_REQ, job.getTasksReq());	
		initialValues.put(KEY_MEMORY_REQ, job.getMemoryReq());
		initialValues.put(KEY_TIME_REQ, job.getTimeReq());
		initialValues.put(KEY_SELECTED, selected);
		initialValues.put(KEY_BEGIN_TRACKING, job.isBeginTracking());
		initialValues.put(KEY_STOP_TRACKING, job.isStopTracking());
		
		// The derived minutes are stored beside the text so ORDER_BY_TIME can sort numerically.
		int minutes = timeStringToMinutes(job.getElapsedTime());
		
		initialValues.put(KEY_ELAPSED_TIME_MINUTES, minutes);

		return initialValues;
	}
	
	private int timeStringToMinutes(String time){
		// With a limit of 2 only the first colon splits: "02:30" gives 2 hours and 30 minutes, so
		// 150; "45" gives 45; "1:02:03" leaves "02:03" as the second piece, which fails to parse,
		// so the result is 0.
		String [] pieces = time.split(":", 2);
		int minutes = 0;
		 
		try{
			if (pieces.length == 2){
				int hours = Integer.parseInt(pieces[0]);
				minutes += 60*hours;
				minutes += Integer.parseInt(pieces[1]);
			}
			else if (pieces.length == 1){ 
				// No time format. Just minutes
				minutes = Integer.parseInt(pieces[0]);
			}
		}
		catch (NumberFormatException e){
			// Unparsable time; minutes stays 0
		}
		return minutes;
	}
	
	/**
	 * All jobs in the database are marked as no longer tracked.
	 * Jobs updated afterwards are marked as tracked again, so once a sync
	 * is done the jobs still marked as not tracked can be deleted. 
	 */
	
	public void setAllJobsToStopTracking(){
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_STOP_TRACKING, true);
		db.update(DATABASE_TABLE, initialValues, null, null);
	}
	
	public void deleteJobsNoLongerTracked(){
		// The flag is stored as 1 or 0, so this matches every row still marked as not reported
		// since the last setAllJobsToStopTracking.
		String where = KEY_STOP_TRACKING + ">0";
		this.deletedJobCount = db.delete(DATABASE_TABLE, where, null);
	}

	public Cursor getJobOwnerQuery() {
		// SELECT DISTINCT username, 1 _id FROM jobs
		String[] from = { KEY_USERNAME, "1 " + KEY_ID };
		return db.query(true, DATABASE_TABLE, from, null, null, null, null, null, null);
	}

	public Cursor getJobsQuery() {
		return db.query(DATABASE_TABLE, FROM_JOBS, null, null, null, null,
				ORDER_BY_TIME);
	}
	
	public Job getJob(long _id){
		Cursor cursor = db.query(true, DATABASE_TABLE, FROM_JOBS, KEY_ID + "=" + 
				_id, null, null, null, null, null);
		// When no row matches, an empty Job is returned rather than null, so callers cannot tell a
		// miss by nullness.
		Job job = new Job();
		if (cursor.moveToFirst()){
			cursorToJob(cursor, job);
		}
		cursor.close(); 
		return job;
	}

	public Job getJob(String jobId){
		Cursor cursor = db.query(true, DATABASE_TABLE, FROM_JOBS, KEY_JOBID + "=?",
				new String[] {String.valueOf(jobId)}, null, null, null, null);
		Job job = new Job();
		if (cursor.moveToFirst()){
			cursorToJob(cursor, job);
		}
		cursor.close(); 
		return job;	
	}
	
	private void cursorToJob(Cursor cursor, Job job){
		job.setJobId(cursor.getString(JOBID_IDX));
		job.setOwner(cursor.getString(USERNAME_IDX));
		job.setQueue(cursor.getString(QUEUE_IDX));
		job.setJobName(cursor.getString(JOBNAME_IDX));
		job.setSessionId(cursor.getString(SESSION_ID_IDX));
		job.setNodeCount(cursor.getString(NODE_COUNT_IDX));
		job.setStatus(cursor.getString(STATUS_IDX));
		job.setElapsedTime(cursor.getString(ELAPSED_TIME_IDX));
		job.setNodes(cursor.getString(NODES_IDX));
		job.setTasksReq(cursor.getString(TASKS_REQ_IDX));
		job.setMemoryReq(cursor.getString(MEMORY_REQ_IDX));
		job.setTimeReq(cursor.getString(TIME_REQ_IDX));
		// Boolean columns come back as integers, and only 1 counts as true.
		job.setSelected(cursor.getInt(SELECTED_IDX) == 1);
		job.setBeginTracking(cursor.getInt(BEGIN_TRACKING_IDX) == 1);
		job.setStopTracking(cursor.getInt(STOP_TRACKING_IDX) == 1);
	}

	public Cursor getJobsQuery(String owner) {
		return db.query(DATABASE_TABLE, FROM_JOBS, KEY_USERNAME + "=?",
				new String[] {String.valueOf(owner)}, null, null, ORDER_BY_TIME, null);
	}
	
	public Cursor getSelectedJobQuery() {
		// Matches any positive value, while getSelectedJobs matches only 1; both agree for rows
		// written by getContentValues and the select helpers.
		return db.query(DATABASE_TABLE, FROM_JOBS, KEY_SELECTED + ">0"
				 , null, null, null, null, null);
	}	
	
	/**
	 * Stores the current time as the last sync time.
	 */
	public void setLastSyncTime(){
		ContentValues vals = new ContentValues();
		vals.put(KEY_LAST_SYNC_TIME, getNow());
		// No where clause: every row of the sync table gets the time, which relies on onCreate and
		// onUpgrade seeding exactly one row.
		db.update(SYNC_TABLE, vals, null, null);	
	}
	
	private String getNow(){
		// Produces local time in the form year-month-day hours:minutes:seconds, using the device's
		// default locale and time zone.
		return new SimpleDateFormat(DATE_FORMAT).format(new Date());
	}
	
	public String getLastSyncTime(){
		// Stays "None" if the sync table is empty, matching the seeded placeholder.
		String time = "None";
		
		String[] from = {KEY_LAST_SYNC_TIME};
		Cursor c = db.query(SYNC_TABLE, from, null, null, null, null, null);
		if (c.moveToFirst()){
			time = c.getString(0);
		}
		c.close();
		Log.d("JOBS_DATA", "Updating sync time " + time);
		return time;
	}
	
	public String[] getJobOwners() {
		Cursor cursor = getJobOwnerQuery();
		// The array is sized from the cursor count, so it holds one entry per distinct owner, and
		// an empty table yields an empty array.
		String[] owners = new String[cursor.getCount()];
		int idx = 0;
		while (cursor.moveToNext()) {
			owners[idx] = cursor.getString(0);
			idx++;
		}
		cursor.close();
		return owners;
	}

	public int getJobCount() {
		// Runs the full job query just to count rows, so its cost grows with the table.
		Cursor cursor = getJobsQuery();
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public void setSelected(String jobid, boolean selected) {
		// Reads the whole row, changes one flag and writes it back through update, which also
		// clears the job's stop-tracking flag.
		Job job = getJob(jobid);
		job.setSelected(selected);
		update(job);
	}
	
	public void clearSelection() {
		ContentValues vals = new ContentValues();
		// Resets the flag on every row in one statement; a false value is stored as 0.
		vals.put(KEY_SELECTED, false);
		db.update(DATABASE_TABLE, vals, null, null);
	}

	public ArrayList<Job> getSelectedJobs() {
		ArrayList<Job> jobs = new ArrayList<Job>();

		String selection = JobsData.KEY_SELECTED + "=1";
		Cursor cursor = db.query(true, DATABASE_TABLE, FROM_JOBS,
				selection, null, null, null, null, null);

		while (cursor.moveToNext()) {
			Job job = new Job();
			cursorToJob(cursor, job);
			jobs.add(job);
		}
		cursor.close();
		return jobs;
	}

	public void selectAll() {
		ContentValues vals = new ContentValues();
		vals.put(KEY_SELECTED, true);
		db.update(DATABASE_TABLE, vals, null, null);
	}
	
	/**
	 * Selects only rows whose username equals the owner exactly, leaving other owners' selections
	 * as they were.
	 */
	public void selectAll(String owner){
		ContentValues vals = new ContentValues();
		vals.put(KEY_SELECTED, true);
		String where = KEY_USERNAME + "=?";
		db.update(DATABASE_TABLE, vals, where, new String[] {String.valueOf(owner)});
	}
}
