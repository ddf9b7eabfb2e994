/*
 * Ends a pending Podcast39119 info request using only the captured item. It drops trackInfoTask
 * and pendingTrackInfoItem, fills the sheet fields, resets trackInfoScrollY to 0, and opens dialog
 * 2 after removing dialog 3.
 */
package com.mivorio.dev453956.app1042916;

final class Podcast39119_AssetErrorRunnable
    implements Runnable
{
  final Podcast39119 owner;
  final AudioItem audioItem;
  
  Podcast39119_AssetErrorRunnable(Podcast39119 podcast, AudioItem item)
  {
    owner = podcast;
    audioItem = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.pendingTrackInfoItem = null;
    // Same result as the info callback receiving null: title and description come from the item,
    // and all other fields are empty strings.
    owner.trackInfoTitle = audioItem.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
