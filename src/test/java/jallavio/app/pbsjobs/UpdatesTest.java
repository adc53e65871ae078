package jallavio.app.pbsjobs;

import static org.junit.Assert.assertEquals;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		long end = System.currentTimeMillis() + 20000;
		int seen = -1;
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
		waitForNoMoreFetches();
	}

	@Test
	public void inFrontTheNextFetchFollowsTheForegroundFrequency() throws IOException {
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
}
