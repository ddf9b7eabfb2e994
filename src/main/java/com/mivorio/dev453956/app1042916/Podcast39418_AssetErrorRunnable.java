/*
 * Fills the activity's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast empty. It then rebuilds the now-playing text, marks track info as showing, and
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev453956.app1042916;

final class Podcast39418_AssetErrorRunnable
    implements Runnable
{
    final AudioItem item;
    final Podcast39418 activity;

    Podcast39418_AssetErrorRunnable(Podcast39418 podcast, AudioItem audioItem)
    {
        activity = podcast;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Unlike Podcast39418_TrackInfoCallback, the panel is refreshed here before the fields are
        // set, not after.
        Podcast39418.resetTrackInfo(activity);
        Podcast39418.refreshTrackInfoPanel(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Podcast39418.buildNowPlayingText(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
