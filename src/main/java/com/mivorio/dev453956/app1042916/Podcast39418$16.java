package com.mivorio.dev453956.app1042916;

final class Podcast39418$16 implements InfoCallback
{
    final AudioItem item;
    final Podcast39418 activity;

    Podcast39418$16(Podcast39418 podcast, AudioItem audioitem)
    {
        activity = podcast;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(ExpansionInfo expansioninfo)
    {
        activity.removeDialog(3);
        Podcast39418.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        if (expansioninfo != null)
        {
            activity.trackInfoArtist = expansioninfo.artist;
            activity.trackInfoAlbum = expansioninfo.album;
            activity.trackInfoYear = expansioninfo.year;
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
