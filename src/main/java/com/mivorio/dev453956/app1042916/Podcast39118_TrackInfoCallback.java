/*
 * Turns an info lookup for one Podcast39118 item into the info sheet. The item is fixed at
 * construction and info may be null. Title and description come from the item, and artist, album
 * and year come from info. The shoutcast field is always emptied, so an earlier sheet's value is
 * never carried over.
 */
package com.mivorio.dev453956.app1042916;

final class Podcast39118_TrackInfoCallback implements InfoCallback
{
    final Podcast39118 podcast;
    final AudioItem item;

    Podcast39118_TrackInfoCallback(Podcast39118 screen, AudioItem itemToLoad)
    {
        this.podcast = screen;
        this.item = itemToLoad;
    }

    @Override
    public final void onInfoLoaded(ExpansionInfo info)
    {
        // Closes dialog 3, fills the track info fields, then opens dialog 2.
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;
        // A null info leaves artist, album and year as empty strings, not null.
        if (info != null)
        {
            // Values are copied as they are, so a null artist inside a non-null info stays null.
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoMenu();
        podcast.showingTrackInfo = true;
        podcast.hideTrackInfo();
        podcast.showDialog(2);
    }
}
