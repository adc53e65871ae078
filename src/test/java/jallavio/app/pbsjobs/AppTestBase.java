/*
 * Base for the Robolectric tests. Before each test it resets the job table, builds the
 * StandInHosts once, creates JobsService and CommandService and registers their binders, marks the
 * app as in front and launches ClustersActivity. Tests drive the screens through the helpers:
 * next() picks up each activity a screen started, and returnResult() later hands that activity's
 * result back, so the two go in that order. Work from the services' threads is posted to the main
 * looper, so waits poll with idle(). fetchAfter counts JOBS_UPDATED broadcasts to know when a
 * fetch has ended.
 */
package jallavio.app.pbsjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import hosts.StandInHosts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the stand-in hosts once, plays Android's part for the services, and launches
 * ClustersActivity; helpers drive the screens as a user would.
 */
public abstract class AppTestBase {
	protected static final String USER = "watcher";
	protected static final String PASSWORD = "secret";
	protected static final String GATEWAY = StandInHosts.GATEWAY;
	protected static final String CLUSTER = StandInHosts.CLUSTER;
	/**
	 * The job table file the hosts are built with. Tests rewrite it to change what the cluster
	 * reports; for example, a table of two lines makes the next fetch show two jobs.
	 */
	protected static final Path TABLE = Paths.get("target", "job-table.txt").toAbsolutePath();
	/**
	 * Static so the hosts outlive each test: startHosts builds them only while this field is null,
	 * and later tests that see the same field reuse them.
	 */
	protected static StandInHosts hosts;
	/**
	 * The intent last taken by next(); returnResult passes it back so the result is matched to the
	 * request that started that activity.
	 */
	private static Intent started;

	protected Application app;
	protected ServiceController<JobsService> jobsController;
	protected JobsService jobsService;
	protected ClustersActivity clusters;
	/**
	 * Counts the JOBS_UPDATED broadcasts received since this test's setup. It only grows, and
	 * fetchAfter measures against it.
	 */
	private int fetches;

	@Before
	public void startApp() throws IOException {
		// Each test starts from the same three jobs, owned by alice and bob: one running (R), one
		// held (H) and one queued (Q).
		writeTable("17.pbs.example alice batch sim1 1201 1 1 1gb 02:00 R 01:30 node1/0+node1/1",
				"18.pbs.example bob batch sim2 -- 1 1 1gb 02:00 H --",
				"19.pbs.example alice batch sim3 1305 2 2 2gb 04:00 Q 00:45 node2/0");
		startHosts();
		app = RuntimeEnvironment.getApplication();
		// The services are created here rather than started by Android; their binders are then
		// registered for the intents that the activities bind with.
		jobsController = Robolectric.buildService(JobsService.class).create();
		jobsService = jobsController.get();
		CommandService commandService = Robolectric.buildService(CommandService.class).create().get();
		Intent jobs = new Intent(app, JobsService.class);
		Intent command = new Intent(app, CommandService.class);
		// Robolectric hands these binders to any bindService call with a matching intent, so the
		// activities talk to the instances created here.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(jobs, jobs.getComponent(),
				jobsService.onBind(jobs));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(command, command.getComponent(),
				commandService.onBind(command));
		setForeground(true);
		// Broadcasts reach this receiver through the main looper, so fetches only grows while
		// idle() runs.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				fetches++;
			}
		}, new IntentFilter(JobsService.JOBS_UPDATED));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs create, start and resume. The idle() after it lets the service connections
		// and other posted work finish before the test begins.
		clusters = Robolectric.buildActivity(ClustersActivity.class, launch).setup().get();
		idle();
	}

	@After
	public void stopUpdates() {
		// Ends the regular updates that JobsService may have started during the test.
		jobsService.stopRegularUpdates();
	}

	/**
	 * Synchronized and null-checked so that the hosts are built only once, even if two setups run
	 * at the same moment.
	 */
	private static synchronized void startHosts() throws IOException {
		if (hosts == null) {
			hosts = new StandInHosts(USER, PASSWORD, TABLE);
		}
	}

	/**
	 * Creates the target folder if needed and replaces the whole file, one job per line. The
	 * fields are job id, owner, queue, name, session, node count, tasks, memory, time requested,
	 * status, elapsed time and nodes.
	 */
	protected static void writeTable(String... jobs) throws IOException {
		Files.createDirectories(TABLE.getParent());
		Files.write(TABLE, Arrays.asList(jobs), StandardCharsets.UTF_8);
	}

	protected static String readTable() throws IOException {
		return new String(Files.readAllBytes(TABLE), StandardCharsets.UTF_8);
	}

	/**
	 * The first running task tells JobsService whether the app is in front.
	 */
	protected void setForeground(boolean foreground) {
		// Robolectric returns this single task from getRunningTasks. Its base activity belongs to
		// the app's own package when foreground is true, and to other.app otherwise.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(foreground ? app.getPackageName() : "other.app", "Main");
		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setTasks(Collections.singletonList(task));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the main looper run until the condition holds, as the services' threads post to it.
	 */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		// Gives up after 20 s. Each pass first drains the main looper so that callbacks posted
		// from the services' threads can change the condition, then sleeps 20 ms so that those
		// threads can run.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and falls through to the failure.
				break;
			}
		}
		fail("Timed out waiting for " + what);
	}

	/**
	 * Starts the activity that the given one asked for, as Android would.
	 */
	protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// Taking the next started intent also removes it, so each next() call consumes one start.
		// The intent is kept for returnResult.
		started = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		// The new activity is built from the very intent the caller started, so it gets that
		// intent's extras as it would from Android.
		return Robolectric.buildActivity(type, started).setup();
	}

	/**
	 * Hands the result of the activity last started by next() back to the one that started it.
	 */
	protected static void returnResult(Activity from, Activity to) {
		// The result code and data are whatever the finished activity set, for example
		// RESULT_CANCELED after a cancel in NewClusterActivity.
		shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/**
	 * Chooses the options menu item with the given title, as a tap on it would.
	 */
	protected static void chooseMenu(Activity activity, String title) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
				return;
			}
		}
		fail("No menu item " + title);
	}

	/**
	 * Taps the list's row at the given position, as a user would.
	 */
	protected static void tapRow(ListView list, int position) {
		// populateItems makes the ListView create its row views, so that getChildAt finds the row
		// to tap.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
	}

	protected void login(String password) {
		clusters.findViewById(R.id.clusters_gateway).performClick();
		GatewayActivity gateway = next(clusters, GatewayActivity.class).get();
		((EditText) gateway.findViewById(R.id.gateway_gatewayname)).setText(GATEWAY);
		((EditText) gateway.findViewById(R.id.gateway_username)).setText(USER);
		((EditText) gateway.findViewById(R.id.gateway_password)).setText(password);
		gateway.findViewById(R.id.gateway_btn_login).performClick();
		// The result goes back straight after the tap; whether the login worked is known only
		// later, which is why loginAndWait polls.
		returnResult(gateway, clusters);
	}

	/**
	 * Adds a cluster as a user would; its first fetch follows.
	 */
	protected void addCluster(String hostname) {
		clusters.findViewById(R.id.btn_add_cluster).performClick();
		NewClusterActivity add = next(clusters, NewClusterActivity.class).get();
		((EditText) add.findViewById(R.id.cluster_login_host)).setText(hostname);
		add.findViewById(R.id.btn_ok_get_new_cluster_name).performClick();
		returnResult(add, clusters);
	}

	protected void loginAndWait() {
		login(PASSWORD);
		// Polls until the gateway reports a valid login, because the login is checked on another
		// thread.
		waitUntil("login", () -> jobsService.getGateway().isLoginValid());
	}

	protected void loginAndAddCluster() {
		loginAndWait();
		// Adding the cluster triggers its first fetch, so fetchAfter waits for that fetch's
		// broadcast.
		fetchAfter(() -> addCluster(CLUSTER));
	}

	/**
	 * Runs the action, then waits until the JOBS_UPDATED broadcast of the fetch that follows has
	 * reached every receiver.
	 */
	protected void fetchAfter(Runnable action) {
		// The count is read before the action, so a broadcast sent during the action still counts.
		// For example, with 2 fetches so far it waits until there are 3.
		int before = fetches;
		action.run();
		waitForFetches(before + 1);
	}

	protected void waitForFetches(int count) {
		waitUntil("fetch", () -> fetches >= count);
	}

	protected int fetches() {
		return fetches;
	}

	protected List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	protected Cluster cluster() {
		// The gateway's first child, which is the first cluster added; the cast expects that child
		// to be a Cluster.
		return (Cluster) jobsService.getGateway().getChild(0);
	}

	/**
	 * Logs in, adds the cluster with four jobs by two owners and taps its row.
	 */
	protected JobsActivity openJobsScreen() throws IOException {
		// Replaces the setup table before login, so the first fetch sees these four jobs. The
		// fourth job is completed (C) and on the long queue.
		writeTable("17.pbs.example alice batch sim1 1201 1 1 1gb 12:00 R 10:05 node1/0+node1/1",
				"18.pbs.example bob batch sim2 -- 1 1 1gb 02:00 H --",
				"19.pbs.example alice batch sim3 1305 2 2 2gb 04:00 Q 00:45",
				"20.pbs.example bob long sim4 1402 1 4 4gb 10:00 C 9:30 node2/0");
		loginAndAddCluster();
		// Tapping the first row opens that cluster's JobsActivity; idle() lets it load its list.
		tapRow((ListView) clusters.findViewById(R.id.cluster_list), 0);
		JobsActivity jobs = next(clusters, JobsActivity.class).get();
		idle();
		return jobs;
	}
}
