/*
 * Opens the podcast settings screen and checks that the play-mode list starts on streaming. It
 * then picks the second entry of the list's dialog and checks that the summary shown and the
 * stored default both read back as download.
 */
package com.mivorio.dev453956.app1042916;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void choosingTheOtherPlayModeIsStoredAndShown() {
        AppCompatActivity activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // The click only queues the dialog. Idling the main looper lets it show before
        // ShadowDialog.getLatestDialog looks for it.
        playMode.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second entry of the dialog's list, the one the assertions below expect
        // to read "Download, then play".
        shadowOf(dialog.getListView()).performItemClick(1);
        // Idling again lets the work the item click queued run before the summary and the stored
        // value are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
