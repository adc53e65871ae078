/*
 * Checks the app as it first opens. ClustersActivity shows the login prompt with adding disabled,
 * and both JobsService and CommandService are among the started services. The Settings menu item
 * opens JobsPreferenceActivity with background updates on and the foreground and background
 * frequency lists at their default values.
 */
package jallavio.app.pbsjobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.Button;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
	@Test
	public void launcherOpensClustersAndStartsBothServices() {
		assertEquals(app.getString(R.string.login_to_gateway),
				((Button) clusters.findViewById(R.id.clusters_gateway)).getText().toString());
		assertFalse(clusters.findViewById(R.id.btn_add_cluster).isEnabled());
		Set<String> started = new HashSet<String>();
		// getAllStartedServices gives one intent for each startService call; the set keeps just
		// the class names, so repeated starts count once.
		for (Intent service : shadowOf(app).getAllStartedServices()) {
			started.add(service.getComponent().getClassName());
		}
		assertTrue(started.contains(JobsService.class.getName()));
		assertTrue(started.contains(CommandService.class.getName()));
	}

	@Test
	public void settingsShowsTheUpdatePreferencesWithTheirDefaults() {
		chooseMenu(clusters, "Settings");
		PreferenceActivity settings = next(clusters, JobsPreferenceActivity.class).get();
		CheckBoxPreference background = (CheckBoxPreference) settings.findPreference("background_update");
		ListPreference foreground = (ListPreference) settings.findPreference("foreground_update_freq");
		ListPreference backgroundFreq = (ListPreference) settings.findPreference("background_update_freq");
		assertTrue(background.isChecked());
		assertEquals("3", foreground.getValue());
		assertEquals("60", backgroundFreq.getValue());
		// Each frequency choice shown to the user has a matching stored value.
		assertEquals(foreground.getEntries().length, foreground.getEntryValues().length);
	}
}
