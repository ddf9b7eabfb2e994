/*
 * Preference screen that hosts PodcastPreferencesFragment in its content frame under a toolbar
 * with an Up button, and offers a static lookup of the default play mode stored in the default
 * SharedPreferences.
 */
package com.mivorio.dev453956.app1042916;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	/**
	 * Returns STREAM when no DEFAULT_PLAY_MODE value is stored; a stored string that is not a
	 * PlayMode constant name makes valueOf throw IllegalArgumentException.
	 */
	public static PlayMode getDefaultPlayMode(Context p_ctx) {
		PlayMode result = PlayMode.STREAM;
		SharedPreferences t_prefs = PreferenceManager.getDefaultSharedPreferences(p_ctx);
		if (t_prefs != null) {
			result = PlayMode.valueOf(t_prefs.getString("DEFAULT_PLAY_MODE",
				PlayMode.STREAM.name()));
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle p_saved_instance_state) {
		super.onCreate(p_saved_instance_state);
		setContentView(R.layout.podcast_preferences_layout);
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
		// The toolbar becomes the action bar only if the layout has a view with this id.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		// configure the ActionBar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem p_item) {
		// finish activity if ActionBar's Up/Home button is pressed
		if (p_item.getItemId() == android.R.id.home) {
			// finish closes the screen, but the item still goes on to the superclass.
			finish();
		}
		return super.onOptionsItemSelected(p_item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// AdLoader is told of each stop, after the superclass has run.
		AdLoader.onActivityStop(this);
	}
}
