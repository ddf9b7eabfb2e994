/*
 * Turns an info lookup for one Podcast39119 item into the info sheet. Besides filling the fields,
 * it clears trackInfoTask and pendingTrackInfoItem and resets trackInfoScrollY to 0. Info may be
 * null, and then artist, album and year become empty strings.
 */
package com.mivorio.dev453956.app1042916;

final class Podcast39119_TrackInfoCallback
    implements InfoCallback
{
  final Podcast39119 owner;
  final AudioItem audioItem;
  
  Podcast39119_TrackInfoCallback(Podcast39119 podcast, AudioItem item)
  {
    owner = podcast;
    audioItem = item;
  }
  
  @Override
  public final void onInfoLoaded(ExpansionInfo info)
  {
    // Every track field is filled before dialog 2 is shown; dialog 3 is removed first.
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoTitle = audioItem.title;
    if (info != null)
    {
      // Values from a non-null info are copied unchanged, nulls included.
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingTrackInfoItem = null;
    owner.showDialog(2);
  }
}
