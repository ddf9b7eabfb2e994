/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev453956.app1042916;

import android.widget.Toast;

final class Podcast39418_NoTrackRunnable
    implements Runnable
{
    final Podcast39418 activity;

    Podcast39418_NoTrackRunnable(Podcast39418 podcast)
    {
        activity = podcast;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
