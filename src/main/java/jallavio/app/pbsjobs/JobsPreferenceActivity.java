package jallavio.app.pbsjobs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the update settings that JobsService reads from the default shared preferences.
 */
public class JobsPreferenceActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
