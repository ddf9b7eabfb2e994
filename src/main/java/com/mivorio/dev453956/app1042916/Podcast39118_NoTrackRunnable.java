/*
 * Needs only the screen because there is no item. removeDialog(3) discards the dialog rather than
 * hiding it, so a later showDialog(3) creates and prepares it afresh.
 */
package com.mivorio.dev453956.app1042916;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that the track info could not be fetched.
 */
final class Podcast39118_NoTrackRunnable implements Runnable
{
    final Podcast39118 podcast;

    Podcast39118_NoTrackRunnable(Podcast39118 screen)
    {
        this.podcast = screen;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
