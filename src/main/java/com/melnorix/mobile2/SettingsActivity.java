/*
 * Shows a PreferenceFragmentCompat built from R.xml.preferences as the activity's whole content,
 * so each edit is written to the default preferences as soon as it is made.
 */
package com.melnorix.mobile2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The settings screen: edits the MAIN_URL and MOBILE_UPDATE_SSAID_URL preferences.
 */
public class SettingsActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adds the fragment only on first creation, because after recreation the fragment manager
		// restores the existing fragment and replacing it again would build a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	public static class SettingsFragment extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.preferences, rootKey);
		}
	}
}
