/*
 * Shows the preferences from the XML resource and keeps each list preference's summary showing its
 * chosen entry: the play-mode summary is set on resume, and a SharedPreferences listener,
 * registered only between onResume and onPause, updates the summary of any list preference that
 * changes.
 */
package com.mivorio.dev453956.app1042916;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle p_saved_instance_state, String p_root_key) {
		addPreferencesFromResource(R.xml.podcast_preferences);
		playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences t_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (t_prefs != null) {
			t_prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed here because changes made while the fragment was paused reach no listener.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences t_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (t_prefs != null) {
			t_prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences p_prefs,
		String p_key) {
		// The key can belong to a preference that is not on this screen; findPreference then
		// returns null, and the instanceof test skips it.
		Preference t_pref = findPreference(p_key);
		if  (t_pref instanceof ListPreference) {
			t_pref.setSummary(((ListPreference) t_pref).getEntry());
		}
	}
}
