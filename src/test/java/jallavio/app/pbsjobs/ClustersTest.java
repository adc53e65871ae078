/*
 * Checks the clusters screen from login to fetch. A good or failed login changes the gateway
 * button's label and turns the add and delete buttons on or off. An added cluster shows the count,
 * owners and sync time of its fetched jobs and stores them in JobsData; cancel and delete leave no
 * cluster, and an unreachable cluster keeps its stored jobs. Other tests hold the PBS host's
 * monitor to catch the sync notification while a fetch runs, show that a gateway tap before the
 * service connects starts nothing, and show that host and user, but not the password, survive a
 * new JobsService.
 */
package jallavio.app.pbsjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClustersTest extends AppTestBase {
	private String gatewayText() {
		return ((Button) clusters.findViewById(R.id.clusters_gateway)).getText().toString();
	}

	private View row(int position) {
		ListView list = (ListView) clusters.findViewById(R.id.cluster_list);
		// Rows exist as child views only after populateItems.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void loginShowsTheGatewayAndEnablesAddAndDelete() {
		login(PASSWORD);
		waitUntil("login", () -> gatewayText().equals(GATEWAY));
		assertTrue(clusters.findViewById(R.id.btn_add_cluster).isEnabled());
		assertTrue(clusters.findViewById(R.id.btn_del_cluster).isEnabled());
	}

	@Test
	public void wrongPasswordShowsTheLoginAgainWithAnError() {
		login(PASSWORD);
		waitUntil("login", () -> gatewayText().equals(GATEWAY));
		// A second login with a wrong password replaces the valid one, so the screen must fall
		// back to its logged-out look.
		login("wrong");
		String loginText = app.getString(R.string.login_to_gateway);
		// The toast and the failure broadcast are posted one after the other by the checker thread.
		waitUntil("error toast and login text",
				() -> ShadowToast.getTextOfLatestToast() != null && gatewayText().equals(loginText));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gateway Error: " + GATEWAY));
		assertEquals(loginText, gatewayText());
		assertFalse(clusters.findViewById(R.id.btn_add_cluster).isEnabled());
		assertFalse(clusters.findViewById(R.id.btn_del_cluster).isEnabled());
	}

	@Test
	public void addedClusterShowsItsFetchedJobs() {
		loginAndAddCluster();
		View row = row(0);
		assertEquals(CLUSTER, text(row, R.id.cluster_item_name_field));
		// The three setup jobs are counted, and each owner is listed once although alice owns two
		// of them.
		assertEquals("3", text(row, R.id.cluster_item_count_field));
		assertEquals("alice,bob", text(row, R.id.cluster_item_owners_field));
		// The sync time is a date and time down to seconds, in the form yyyy-MM-dd HH:mm:ss.
		assertTrue(text(row, R.id.cluster_item_synctime_field).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The fetched jobs are also stored, and a new JobsData opened on the cluster's name can
		// read them; job 18 has no nodes and keeps the table's -- as they are.
		JobsData jobs = new JobsData(app, CLUSTER).open();
		assertEquals(3, jobs.getJobCount());
		assertEquals("node1/0+node1/1", jobs.getJob("17.pbs.example").getNodes());
		assertEquals("--", jobs.getJob("18.pbs.example").getNodes());
		jobs.close();
	}

	@Test
	public void cancelAddsNoCluster() {
		loginAndWait();
		clusters.findViewById(R.id.btn_add_cluster).performClick();
		NewClusterActivity add = next(clusters, NewClusterActivity.class).get();
		add.findViewById(R.id.btn_cancel_get_new_cluster_name).performClick();
		// Cancel finishes with RESULT_CANCELED, and handing that result back must add nothing to
		// the gateway.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
		returnResult(add, clusters);
		assertTrue(jobsService.getGateway().children().isEmpty());
	}

	@Test
	public void anUnreachableClusterKeepsItsStoredJobs() {
		Job job = new Job();
		job.setJobId("40.pbs.example");
		JobsData stored = new JobsData(app, "127.0.0.4").open();
		stored.update(job);
		stored.close();
		loginAndWait();
		// The fetch of the unreachable cluster still sends JOBS_UPDATED, which fetchAfter waits
		// for, and job 40 must still be stored afterwards.
		fetchAfter(() -> addCluster("127.0.0.4"));
		stored = new JobsData(app, "127.0.0.4").open();
		assertEquals("40.pbs.example", stored.getJob("40.pbs.example").getJobId());
		stored.close();
	}

	@Test
	public void aGatewayTapBeforeTheServiceConnectsIsIgnored() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Only create() runs and the looper is not drained, so the tap comes before the service
		// connection is delivered.
		ClustersActivity early = Robolectric.buildActivity(ClustersActivity.class, launch).create().get();
		early.findViewById(R.id.clusters_gateway).performClick();
		assertNull(shadowOf(early).getNextStartedActivity());
	}

	@Test
	public void deleteRemovesTheTickedCluster() {
		loginAndAddCluster();
		((CheckBox) row(0).findViewById(R.id.cluster_item_checkbox)).setChecked(true);
		// Delete acts on the ticked rows. Ticking the only row and deleting must empty both the
		// gateway and the list adapter.
		clusters.findViewById(R.id.btn_del_cluster).performClick();
		assertTrue(jobsService.getGateway().children().isEmpty());
		assertEquals(0, ((ListView) clusters.findViewById(R.id.cluster_list)).getAdapter().getCount());
	}

	@Test
	public void syncNotificationShowsWhileAFetchRuns() {
		loginAndWait();
		int before = fetches();
		// The test holds the PBS host's monitor so that the fetch stays under way while it looks
		// for the sync notification. Leaving the block lets the fetch end, after which the
		// notification must be cancelled.
		synchronized (hosts.pbs()) {
			addCluster(CLUSTER);
			waitUntil("sync notification", () -> notifications().size() == 1);
		}
		waitForFetches(before + 1);
		waitUntil("notification cancelled", () -> notifications().isEmpty());
		// All three setup jobs reach the cluster once the monitor is released.
		assertEquals(3, cluster().getJobCount());
	}

	@Test
	public void gatewayHostAndUserOutliveTheService() {
		loginAndWait();
		// Destroying the service and creating a new one shows what is kept: the gateway's host and
		// user come back, but the password does not.
		jobsController.destroy();
		Gateway gateway = Robolectric.buildService(JobsService.class).create().get().getGateway();
		assertEquals(GATEWAY, gateway.getHostname());
		assertEquals(USER, gateway.getUsername());
		assertNull(gateway.getPassword());
	}
}
