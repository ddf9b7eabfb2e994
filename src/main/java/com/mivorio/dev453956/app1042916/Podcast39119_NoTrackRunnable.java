/*
 * Ends a track info request that has no item: dialog 3 is discarded and a long toast reports that
 * no info could be fetched.
 */
package com.mivorio.dev453956.app1042916;

import android.widget.Toast;

final class Podcast39119_NoTrackRunnable
    implements Runnable
{
  final Podcast39119 owner;
  
  Podcast39119_NoTrackRunnable(Podcast39119 podcast)
  {
    owner = podcast;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
