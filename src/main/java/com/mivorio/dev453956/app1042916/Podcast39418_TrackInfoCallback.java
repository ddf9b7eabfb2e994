/*
 * Fills the activity's track-info fields once an AudioItem's ExpansionInfo has loaded. Title and
 * description come from the item, while artist, album and year come from the info. The callback
 * then rebuilds the now-playing text, refreshes the panel and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev453956.app1042916;

final class Podcast39418_TrackInfoCallback implements InfoCallback
{
    final AudioItem item;
    final Podcast39418 activity;

    Podcast39418_TrackInfoCallback(Podcast39418 podcast, AudioItem audioItem)
    {
        activity = podcast;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ExpansionInfo info)
    {
        activity.removeDialog(3);
        Podcast39418.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null info still shows the dialog, with only the item's title and description filled
        // in.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Podcast39418.buildNowPlayingText(activity);
        activity.showingTrackInfo = true;
        Podcast39418.refreshTrackInfoPanel(activity);
        activity.showDialog(2);
    }
}
