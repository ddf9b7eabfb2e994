/*
 * Posted as a Runnable with the activity it acts on. run() dismisses dialog 3 and drops it, so a
 * later showDialog(3) builds a new one, and then shows a long toast.
 */
package com.mivorio.dev453956.app1042916;

import android.widget.Toast;

/**
 * Closes the track info progress dialog when there is no track to look up, and says so.
 */
final class NoTrackRunnable implements Runnable {
    final Podcast39117 podcast;

    NoTrackRunnable(Podcast39117 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
