package com.mivorio.dev453956.app1042916;

import android.widget.Toast;

final class Podcast39119$18
    implements Runnable
{
  final Podcast39119 owner;
  
  Podcast39119$18(Podcast39119 podcast)
  {
    owner = podcast;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
