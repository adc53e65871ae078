/*
 * Bound service that refreshes the job list of each cluster under one gateway host by running
 * qstat, and runs qdel, qhold and qrls on chosen jobs. Activities bind and may pass gateway
 * credentials; connect() or updateJobs(Cluster) then starts a refresh chain in which a timer task
 * queues clusters and starts a worker thread that runs the updateJobs runnable, which calls
 * scheduleTimer when it finishes. Progress, results and gateway login checks go out as broadcasts,
 * and errors from worker threads reach errorHandler, which shows them as toasts. The last unbind
 * stops the service, and onDestroy saves the hostname and username for the next onCreate.
 */
package jallavio.app.pbsjobs;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class JobsService extends Service {
	public static final String JOBS_UPDATED = "JOBS_UPDATED";
	public static final String JOBS_COMMAND_SUCCESS = "JOBS_COMMAND_SUCCESS";
	public static final String JOBS_COMMAND_FAILED = "JOBS_COMMAND_FAILED";
	public static final String UPDATING_JOBS = "UPDATING_JOBS";
	public static final String GATEWAY_LOGIN_SUCCESS = "GATEWAY_LOGIN_SUCCESS";
	public static final String GATEWAY_LOGIN_FAILED = "GATEWAY_LOGIN_FAILED";
	/**
	 * Delay in milliseconds between the last unbind and stopSelf; with 0 the service stops as soon
	 * as the die timer thread runs the task.
	 */
	private static final long TIME_TO_DIE = 0;
	/**
	 * Reloaded from preferences on every preference change; the two frequencies are kept in
	 * milliseconds.
	 */
	private boolean backgroundUpdate;
	private long backgroundUpdateFreq;
	private long foregroundUpdateFreq;
	private Timer dieTimer;
	private Timer updateTimer;
	private Gateway gateway;
	/**
	 * When true, a fetch that finishes does not schedule the next one; cancelTimer and onDestroy
	 * set it, and update() and scheduleUpdate clear it once they create a new timer.
	 */
	private boolean isShuttingDown;
	/**
	 * True while a fetch runs on the worker thread, so scheduleUpdate does not start a second
	 * chain beside the one that fetch will continue.
	 */
	private boolean isUpdating;
	private boolean checkingGatewayLogin;
	/**
	 * Count of current bindings; when onUnbind brings it to zero the service schedules its own
	 * stop.
	 */
	private int boundActivities;
	private TimerTask doRefresh;
	/**
	 * The refresh that scheduleTimer last scheduled, kept so that the next call can cancel it;
	 * doRefresh is only the task most recently built by initTimerTask.
	 */
	private TimerTask pendingRefresh;
	private IBinder binder;
	/**
	 * Clusters waiting to be fetched; timer tasks, updateJobs(Cluster) and the worker thread all
	 * touch it from different threads, hence the concurrent queue.
	 */
	private Queue<Cluster> clusterQueue;
	private int notificationId = 1;
	private SharedPreferences prefs;
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
	private String backgroundUpdateKey = "background_update";
	private String foregroundUpdateFreqKey = "foreground_update_freq";
	private String backgroundUpdateFreqKey = "background_update_freq";
	public static final String KEY_GATEWAY = "gateway";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_CLUSTER = "cluster";
	public static final String KEY_PASSWORD = "password";
	public static final String LOGIN_FAILED_MSG = "LOGIN_FAILED_MSG";
	public static final String MSG = "MSG";
	/**
	 * Bundle key that every sendError uses for the error text and that errorHandler reads back.
	 */
	private static String KEY_MSG = MSG;

	public JobsService() {
	}

	public Gateway getGateway() {
		return gateway;
	}

	@Override
	public void onCreate() {
		boundActivities = 0;
		clusterQueue = new ConcurrentLinkedQueue<Cluster>();
		gateway = new Gateway();
		isShuttingDown = false;
		isUpdating = false;
		binder = new JobsBinder();
		
		// Only the hostname and username are restored here; the password is set only when a bind
		// intent carries the gateway extras.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		gateway.setHostname(prefs.getString(KEY_GATEWAY, null));
		gateway.setUsername(prefs.getString(KEY_USERNAME, null));
		updateFromPreferences();
		// Reloads all three update settings on any key change, including keys that have nothing to
		// do with updates.
		prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				updateFromPreferences();
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
	}
	
	private void updateFromPreferences() {
		backgroundUpdate = prefs.getBoolean(backgroundUpdateKey, true);
		// Preferences hold minutes as strings, converted here to milliseconds: the default "60"
		// gives 60 * 1000 * 60 = 3,600,000 ms and "3" gives 180,000 ms; a value that is not a
		// decimal integer makes parseLong throw.
		backgroundUpdateFreq = Long.parseLong(prefs.getString(backgroundUpdateFreqKey, "60")) * 1000 * 60;
		foregroundUpdateFreq = Long.parseLong(prefs.getString(foregroundUpdateFreqKey, "3")) * 1000 * 60;
	}
	
	/**
	 * With allClusters true the task queues every child of the gateway, which is what the periodic
	 * chain uses; with false it only starts a fetch for clusters the caller has already queued.
	 */
	private void initTimerTask(final boolean allClusters) {
		doRefresh = new TimerTask() {
			@Override
			public void run() {
				if (allClusters) {
					for (Host child : gateway.children()) {
						clusterQueue.add((Cluster) child);
					}
				}
				// The fetch runs on its own thread so the timer thread is free; the runnable's run
				// method is synchronized, so overlapping fetches wait for each other.
				Thread thread = new Thread(null, updateJobs, "UpdatingJobs");
				thread.start();
			}
		};
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A bind that arrives during the stop delay cancels the pending stopSelf.
		if (dieTimer != null) {
			dieTimer.cancel();
		}
        Bundle extras = intent.getExtras();
        // Credentials change only when the extras carry the gateway key; a bind without extras
        // keeps the current ones.
        if (extras != null && extras.containsKey(KEY_GATEWAY)) {
        	String gatewayName = extras.getString(KEY_GATEWAY);
        	String username = extras.getString(KEY_USERNAME);
        	String password = extras.getString(KEY_PASSWORD);
        	gateway.setHostname(gatewayName);
        	gateway.setUsername(username);
        	gateway.setPassword(password);
        }
		boundActivities++;
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		boundActivities--;
		// The refresh chain is cancelled before the stop is scheduled.
		if (boundActivities == 0) {
			cancelTimer();
			TimerTask doDie = new TimerTask() {
				@Override
				public void run() {
					stopSelf();
				}
			};
			// A new Timer each time, since a Timer that has been cancelled cannot take new tasks.
			dieTimer = new Timer();
			dieTimer.schedule(doDie, TIME_TO_DIE);
		}
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		stopRegularUpdates();
		// Set here without a condition, because cancelTimer sets it only when a timer exists, so a
		// fetch that ends after this point does not reschedule.
		isShuttingDown = true;
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		SharedPreferences.Editor editor = prefs.edit();
		// The password is not written; only the hostname and username survive a restart.
		editor.putString(KEY_GATEWAY, gateway.getHostname());
		editor.putString(KEY_USERNAME, gateway.getUsername());
		editor.commit();
	}
	
	public void stopRegularUpdates() {
		cancelTimer();
	}
	
	/**
	 * Cancelling the timer does not stop a fetch already running on the worker thread; that fetch
	 * ends normally but sees isShuttingDown and does not schedule another.
	 */
	private void cancelTimer() {
		if (updateTimer != null) {
			isShuttingDown = true;
			updateTimer.cancel();
		}
	}
	
	/**
	 * One-shot schedule: each finished fetch schedules the next, so refreshes form a chain. The
	 * refresh this method scheduled before is cancelled first, so fetches that end one after the
	 * other leave one chain. The chain ends when the login is invalid, or when the app is in the
	 * background with background updates off.
	 */
	private synchronized void scheduleTimer() {
		if (gateway.isLoginValid()) {
			if (pendingRefresh != null) {
				pendingRefresh.cancel();
			}
			// Builds an all-clusters task, so every step of the chain queues each gateway child
			// again even if the chain began with one cluster.
			initTimerTask(true);
			pendingRefresh = doRefresh;
			if (isForeground()) {
				updateTimer.schedule(doRefresh, foregroundUpdateFreq);
			} else if (backgroundUpdate) {
				updateTimer.schedule(doRefresh, backgroundUpdateFreq);
			}
		}
	}
	
	private boolean isForeground() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// The app counts as in the foreground when the base activity of the most recent running
		// task belongs to this package.
		ActivityManager.RunningTaskInfo task = manager.getRunningTasks(1).get(0);
		String packageName = task.baseActivity.getPackageName();
		return packageName.equals(this.getPackageName());
	}
	
	/**
	 * The sync notification is shown as each cluster starts and cancelled by broadcastJobsUpdated
	 * when that cluster ends.
	 */
	private void broadcastUpdatingJobs() {
		showSyncNotification();
		Intent intent = new Intent();
		intent.setAction(UPDATING_JOBS);
		getBaseContext().sendBroadcast(intent);
	}
	
	private void broadcastJobsUpdated() {
		Intent intent = new Intent();
		intent.setAction(JOBS_UPDATED);
		getBaseContext().sendBroadcast(intent);
		cancelSyncNotification();
	}
	
	private void showSyncNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The same notificationId is used every time, so repeated shows replace one notification.
		Notification notification = new Notification(
				android.R.drawable.stat_notify_sync, null, 0);
		// Tapping the notification opens ClustersActivity.
		Intent intent = new Intent(this, ClustersActivity.class);
		PendingIntent pendingIntent =
			PendingIntent.getActivity(this, 0, intent, 0);
		notification.when = System.currentTimeMillis();
		// An ongoing event cannot be cleared by the user, so it stays until
		// cancelSyncNotification.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(this,
				"PBS Job Watcher", "Updating Job Info", pendingIntent);
		nm.notify(notificationId, notification);
	}
	
	private void cancelSyncNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(notificationId);
	}
	
	/**
	 * Cancels the current chain, queues the one cluster and fetches it at once; when that fetch
	 * ends, scheduleTimer continues with all clusters. Also called by JobCommandExecutor after a
	 * job command. With an invalid login it does nothing and the cluster is not queued.
	 */
	public synchronized void updateJobs(Cluster cluster) {
		if (gateway.isLoginValid()) {
			if (updateTimer != null) {
				cancelTimer();
			}
			clusterQueue.add(cluster);
			updateTimer = new Timer();
			update();
		}
	}
	
	/**
	 * The task does not queue clusters itself, and isShuttingDown is cleared so the fetch
	 * reschedules the chain when it ends.
	 */
	private void update() {
		initTimerTask(false);
		isShuttingDown = false;
		updateTimer.schedule(doRefresh, 0);
	}
	
	/**
	 * Unlike update(), the first refresh comes only after a full foreground or background
	 * interval, not at once. Skipped while a fetch runs, since that fetch continues the chain.
	 */
	private void scheduleUpdate() {
		if (gateway.isLoginValid()) {
			if (!isUpdating) {
				if (updateTimer != null) {
					cancelTimer();
				}
				updateTimer = new Timer();
				isShuttingDown = false;
				scheduleTimer();
			}
		}
	}
	
	public void connect() {
		scheduleUpdate();
	}
	
	public void verifyGatewayLogin() {
		// At most one login check thread at a time; gatewayLoginChecker clears the flag when it
		// ends.
		if (!checkingGatewayLogin) {
			checkingGatewayLogin = true;
			Thread thread = new Thread(null, gatewayLoginChecker, "CheckingGatewayLogin");
			thread.start();
		}
	}
	
	private void broadcastGatewayLoginSuccess() {
		Intent intent = new Intent();
		intent.setAction(GATEWAY_LOGIN_SUCCESS);
		getBaseContext().sendBroadcast(intent);
	}

	private void broadcastGatewayLoginFailed() {
		Intent intent = new Intent();
		intent.setAction(GATEWAY_LOGIN_FAILED);
		getBaseContext().sendBroadcast(intent);
	}

	/**
	 * Each job command runs on its own thread through a JobCommandExecutor, which opens its own
	 * gateway session.
	 */
	public void deleteJobs(ArrayList<Job> jobs, Cluster cluster) {
		JobCommandExecutor delExecutor = new JobCommandExecutor(delCommand, cluster, jobs);
		Thread thread = new Thread(null, delExecutor, "DeletingJobs");
		thread.start();
	}
	
	public void holdJobs(ArrayList<Job> jobs, Cluster cluster) {
		JobCommandExecutor holdExecutor = new JobCommandExecutor(hldCommand, cluster, jobs);
		Thread thread = new Thread(null, holdExecutor, "HoldingJobs");
		thread.start();
	}
	
	public void releaseJobs(ArrayList<Job> jobs, Cluster cluster) {
		JobCommandExecutor rlsExecutor = new JobCommandExecutor(rlsCommand, cluster, jobs);
		Thread thread = new Thread(null, rlsExecutor, "ResumingJobs");
		thread.start();
	}
	
	/**
	 * One Command instance per operation, shared by all executors, which set the job ids as its
	 * arguments before running it.
	 */
	private Command delCommand = new Command("qdel");
	private Command hldCommand = new Command("qhold");
	private Command rlsCommand = new Command("qrls");
	
	private boolean isInternetAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// offline.
		return activeNetwork != null && activeNetwork.isConnected();
	}
	
	/**
	 * Errors are shown as toasts and never stop the chain; rescheduling depends only on
	 * isShuttingDown. Fetches run one at a time, since they share the gateway and the queue.
	 */
	private Runnable updateJobs = new Runnable() {
		@Override
		public synchronized void run() {			
			// Offline, no gateway session is opened and isUpdating stays false, but the chain is
			// still rescheduled below.
			if (isInternetAvailable()) {
				isUpdating = true;
				try {
					// The gateway's previous error is cleared before each attempt.
					gateway.setErrorMessage(null);
					gateway.open();
					updateClusterJobs();
					gateway.close();
				} catch (SessionException e) {
					sendError("Gateway Error: " + gateway.getHostname() + " " + e.getMessage());
				} catch (HostException e) {
					sendError("Gateway Error: " + gateway.getHostname() + " " + e.getMessage());
				}
			} else {
				sendError("Error: No Internet Connection");
				// The next fetch queues the clusters again.
				clusterQueue.clear();
			}
			if (!isShuttingDown) {
				scheduleTimer();
			}
			isUpdating = false;
		}
		
		// Drains the queue one cluster at a time; clusters added while it runs are fetched in the
		// same loop.
		private void updateClusterJobs() {
			while (clusterQueue.size() > 0) {
				Cluster cluster = clusterQueue.remove();
				broadcastUpdatingJobs();
				// Job records are kept per cluster hostname; the JobsData is opened before use and
				// closed after the cluster's totals are copied.
				JobsData jobs = new JobsData(JobsService.this,  cluster.getHostname());
				QstatCommand command = new QstatCommand(jobs);
				jobs.open();
				// Marking happens before the command runs, and QstatCommand writes into the same
				// JobsData, so what the qstat run writes decides what the later delete leaves.
				jobs.setAllJobsToStopTracking();
				// The cluster reaches its host through the shared gateway session opened in run.
				cluster.setProxy(gateway);
				cluster.setErrorMessage(null);
				boolean fetched = false;
				try {
					cluster.open();
					// The inner try lets cluster.close run even when the command fails; if
					// cluster.open fails, close is not called.
					try {
						cluster.execute(command);
						fetched = true;
					} catch (HostException e) {
						sendError("Cluster Error: " + cluster.getHostname() + " " + e.getMessage());
					} catch (IOException e) {
						sendError("Cluster Error: " + cluster.getHostname() + " " + e.getMessage());
					}
					cluster.close();
				} catch (SessionException e) {
					sendError("Cluster Error: " + cluster.getHostname() + " " + e.getMessage());
				} catch (HostException e) {
					sendError("Cluster Error: " + cluster.getHostname() + " " + e.getMessage());
				}
				// Jobs are dropped only after a complete qstat run; the other steps run even when the
				// cluster session or command failed, so sync time, owners and count are still updated.
				if (fetched) {
					jobs.deleteJobsNoLongerTracked();
				}
				jobs.setLastSyncTime();
				cluster.setSyncTime(jobs.getLastSyncTime());
				cluster.setOwners(jobs.getJobOwners());
				cluster.setJobCount(jobs.getJobCount());
				jobs.close();
				broadcastJobsUpdated();
			}
		}
		
		// Worker threads cannot show toasts, so the text is passed in a Message to errorHandler.
		private void sendError(String error) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString(KEY_MSG, error);
			msg.setData(data);
			errorHandler.sendMessage(msg);
		}
	};
	
	private Runnable gatewayLoginChecker = new Runnable() {
		@Override
		public void run() {
			if (isInternetAvailable()) {
				try {
					// The success broadcast is sent only when verifyLogin returns; every catch and
					// the offline branch send the failure broadcast.
					gateway.verifyLogin();
					broadcastGatewayLoginSuccess();
				} catch (HostException e) {
					sendError("Gateway Error: " + gateway.getHostname() + " " + e.getMessage());
					broadcastGatewayLoginFailed();
				} catch (SessionException e) {
					sendError("Gateway Error: " + gateway.getHostname() + " " + e.getMessage());
					broadcastGatewayLoginFailed();
				} catch (Exception e) {
					sendError("Gateway Error: " + gateway.getHostname() + " " + e.getMessage());
					broadcastGatewayLoginFailed();
				}
			} else {
				sendError("Error: No Internet Connection");
				broadcastGatewayLoginFailed();
			}
			// Cleared after every outcome the catches cover, so a later verifyGatewayLogin can
			// start a new check.
			checkingGatewayLogin = false;
		}
		
		private void sendError(String error) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString(KEY_MSG, error);
			msg.setData(data);
			errorHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Created when the service object is built on the main thread, so its messages, and the
	 * toasts, are handled on the main thread.
	 */
	private Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String text = msg.getData().getString(KEY_MSG);
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		}
	};
	
	private class JobCommandExecutor implements Runnable {
		private Command jobsCommand;
		private Cluster cluster;
		private ArrayList<Job> jobs;
		private Gateway executingGateway;
		
		/**
		 * Uses a separate Gateway built from the cluster's parent credentials, so the command does
		 * not share the session used by fetches.
		 */
		public JobCommandExecutor(Command command, Cluster cluster, ArrayList<Job> jobs) {
			this.jobsCommand = command;
			this.cluster = cluster;
			this.jobs = jobs;
			this.executingGateway = new Gateway();
			this.executingGateway.setHostname(cluster.getParent().getHostname());
			this.executingGateway.setUsername(cluster.getParent().getUsername());
			this.executingGateway.setPassword(cluster.getParent().getPassword());
			// Set straight to LoginVerified, so open() connects without a separate login check.
			this.executingGateway.setState(LoginVerified.instance());
		}
		
		@Override
		public void run() {			
			if (isInternetAvailable()) {
				String[] jobIds = new String[jobs.size()];
				String jobid;
				int firstDot,
					secondDot;
				// Each id is cut before its second dot: "1234.server.domain" gives firstDot 4,
				// "server.domain".indexOf('.') 6, so secondDot 11 and "1234.server"; "1234.server"
				// has no second dot, so secondDot becomes firstDot and the id is "1234".
				for (int i = 0; i < jobs.size(); i++) {
					jobid = jobs.get(i).getJobId();
					firstDot = jobid.indexOf('.');
					secondDot = jobid.substring(firstDot + 1).indexOf('.') + firstDot + 1;
					jobIds[i] = jobid.substring(0, secondDot);
				}
				
				jobsCommand.setArgs(jobIds);
				
				try {
					executingGateway.setErrorMessage(null);
					executingGateway.open();
					// The cluster's proxy now points at this gateway; updateClusterJobs sets a
					// cluster's proxy back to the shared gateway before each fetch.
					cluster.setProxy(executingGateway);
					cluster.setErrorMessage(null);
					cluster.open();
					cluster.execute(jobsCommand);
					cluster.close();
					executingGateway.close();
					try {
						// An interrupted sleep only shows a toast; the refresh below still runs.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						sendError("Cluster Error: " + cluster.getHostname() + " " + e.getMessage());
					}
					// Refreshes the gateway's own child with the same hostname rather than the
					// object passed in; with no match there is no refresh. Any exception above
					// skips the refresh.
					Cluster clusterToUpdate = getGatewayChild(cluster.getHostname());
					if (clusterToUpdate != null) {
						updateJobs(clusterToUpdate);
					}
				} catch (HostException e) {
					sendError("Cluster Error: " + cluster.getHostname() + " " + e.getMessage());
				} catch (IOException e) {
					sendError("Cluster Error: " + cluster.getHostname() + " " + e.getMessage());
				} catch (SessionException e) {
					sendError("Cluster Error: " + cluster.getHostname() + " " + e.getMessage());
				}
			} else {
				sendError("Error: No Internet Connection");
			}
		}
		
		private void sendError(String error) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString(KEY_MSG, error);
			msg.setData(data);
			errorHandler.sendMessage(msg);
		}
		
		/**
		 * Returns the first child whose hostname matches, or null.
		 */
		private Cluster getGatewayChild(String hostname) {
			for (Host child : gateway.children()) {
				if (child.getHostname().equals(hostname)) {
					return (Cluster) child;
				}
			}
			return null;
		}
	}
	
	/**
	 * Gives clients in the same process a direct reference to the service.
	 */
	public class JobsBinder extends Binder {
		JobsService getService() {
			return JobsService.this;
		}
	}
}
