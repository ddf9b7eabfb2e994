package com.mivorio.dev453956.app1042916;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the podcast preferences and keeps each list preference's summary in step with its value
 * while the screen is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void a() {
		if (a_4 == null) {
			throw new RuntimeException(
				"This should be called after super.onCreate.");
		}
		PreferenceScreen t_ps = a_4.a(d_3, b());
		PreferenceManager t_manager = a_4;
		boolean t_changed;
		// replace the current preference screen if it differs
		if (t_ps != t_manager.c) {
			if (t_manager.c != null) {
				t_manager.c.l();
			}
			t_manager.c = t_ps;
			t_changed = true;
		} else {
			t_changed = false;
		}
		// request binding of the new preference screen
		if (t_changed && t_ps != null) {
			b = true;
			if (c && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}
		// onResume dereferences this, so the screen must hold a ListPreference keyed
		// DEFAULT_PLAY_MODE.
		playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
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
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences t_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (t_prefs != null) {
			// Registered here and removed in onPause, so changes are tracked only while resumed.
			t_prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences p_prefs,
		String p_preference) {
		Preference t_pref = a(p_preference);
		// Only list preferences have their summary refreshed.
		if  (t_pref instanceof ListPreference) {
			t_pref.a(((ListPreference) t_pref).f());
		}
	}
}
