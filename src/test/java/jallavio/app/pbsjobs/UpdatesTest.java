/*
 * Checks, under Robolectric, when the app fetches a cluster's job table by itself. After login and
 * adding a cluster, fetches repeat at the foreground or background frequency set in the default
 * shared preferences, stop when background updates are unchecked in settings or stopRegularUpdates
 * is called, and start again on connect. Other tests call updateJobs by hand, with no active
 * network or while the PBS server's lock is held, and count fetches to show none pile up. Each
 * test ends by stopping regular updates and waiting for fetches to settle.
 */
package jallavio.app.pbsjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest extends AppTestBase {
	/**
	 * Update frequencies in minutes; "0" makes the next fetch come at once.
	 */
	private void setFrequencies(String foreground, String background) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("foreground_update_freq", foreground)
				.putString("background_update_freq", background).commit();
	}

	/**
	 * Waits until no fetch has come for a second and a half.
	 */
	private void waitForNoMoreFetches() throws InterruptedException {
		// A twenty-second cap makes a chain that never stops fail the test instead of hanging it.
		long end = System.currentTimeMillis() + 20000;
		// No count equals -1, so the loop body runs at least once.
		int seen = -1;
		// Exits once a count is unchanged across one sleep; counts 5, 6, 6 end it at the third
		// check.
		while (seen != fetches()) {
			seen = fetches();
			Thread.sleep(1500);
			idle();
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Fetches kept coming");
			}
		}
	}

	/**
	 * Lets the last fetch of a running chain end within this test.
	 */
	@After
	public void endTheChain() throws InterruptedException {
		jobsService.stopRegularUpdates();
		// Stopping comes first, so this wait only lets an already started fetch finish.
		waitForNoMoreFetches();
	}

	@Test
	public void inFrontTheNextFetchFollowsTheForegroundFrequency() throws IOException {
		// A foreground frequency of "0" lets the chain pick up the table written after login
		// without a manual refresh.
		setFrequencies("0", "60");
		loginAndAddCluster();
		writeTable("30.pbs.example dave batch big -- 1 1 1gb 01:00 Q --");
		waitUntil("table change fetched by itself", () -> cluster().getJobCount() == 1);
		assertEquals("dave", cluster().getOwners()[0]);
	}

	@Test
	public void behindTheNextFetchFollowsTheBackgroundFrequency() {
		setFrequencies("60", "0");
		setForeground(false);
		loginAndAddCluster();
		// Two more fetches show the chain repeats, not just the fetch at login.
		waitForFetches(fetches() + 2);
	}

	@Test
	public void turningBackgroundUpdatesOffInSettingsStopsThemAtOnce() throws InterruptedException {
		setFrequencies("60", "0");
		setForeground(false);
		loginAndAddCluster();
		waitForFetches(fetches() + 2);

		chooseMenu(clusters, "Settings");
		PreferenceActivity settings = next(clusters, JobsPreferenceActivity.class).get();
		CheckBoxPreference background = (CheckBoxPreference) settings.findPreference("background_update");
		background.setChecked(false);
		waitForNoMoreFetches();
	}

	@Test
	public void connectBeginsTheUpdatesAgain() throws IOException, InterruptedException {
		setFrequencies("0", "60");
		loginAndAddCluster();
		jobsService.stopRegularUpdates();
		// Settling here means the fetch awaited below can only come from connect.
		waitForNoMoreFetches();
		writeTable("30.pbs.example dave batch big -- 1 1 1gb 01:00 Q --");
		jobsService.connect();
		waitUntil("fetch after connect", () -> cluster().getJobCount() == 1);
	}

	@Test
	public void refreshesWithoutANetworkLeaveNoFetchesBehind() throws InterruptedException {
		// Sixty-minute frequencies keep scheduled fetches out of the counts.
		setFrequencies("60", "60");
		loginAndAddCluster();
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// Each refresh must show its error toast before the next starts.
		shadowOf(manager).setActiveNetworkInfo(null);
		for (int i = 0; i < 3; i++) {
			ShadowToast.reset();
			jobsService.updateJobs(cluster());
			waitUntil("no network error", () -> ShadowToast.getTextOfLatestToast() != null);
		}
		shadowOf(manager).setActiveNetworkInfo(network);
		int before = fetches();
		jobsService.updateJobs(cluster());
		waitForFetches(before + 1);
		waitForNoMoreFetches();
		// Exactly one fetch proves the three failed refreshes left nothing queued.
		assertEquals(before + 1, fetches());
	}

	@Test
	public void aRefreshDuringARunningFetchWaitsForIt() throws InterruptedException {
		setFrequencies("60", "60");
		loginAndAddCluster();
		int before = fetches();
		ShadowToast.reset();
		// PbsStandIn.execute is synchronized, so holding this monitor keeps the first fetch
		// running.
		synchronized (hosts.pbs()) {
			jobsService.updateJobs(cluster());
			waitUntil("fetch to run", () -> notifications().size() == 1);
			jobsService.updateJobs(cluster());
			// Time for the second fetch to fail, were it to run beside the first.
			Thread.sleep(500);
			idle();
		}
		waitForFetches(before + 2);
		// The second fetch ran after the first instead of failing, so no error toast appears.
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
