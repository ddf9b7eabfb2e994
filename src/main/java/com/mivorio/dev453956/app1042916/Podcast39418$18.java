package com.mivorio.dev453956.app1042916;

import android.widget.Toast;

final class Podcast39418$18
    implements Runnable
{
    final Podcast39418 activity;

    Podcast39418$18(Podcast39418 podcast)
    {
        activity = podcast;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Closes dialog 3; 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
