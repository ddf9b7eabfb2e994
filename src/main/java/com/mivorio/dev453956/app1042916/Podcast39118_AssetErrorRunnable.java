/*
 * Builds the Podcast39118 info sheet from the captured item without any fetched info. run() uses
 * only the two final fields set in the constructor, removes dialog 3 first, and sets
 * showingTrackInfo after the fields and menu are refreshed, just before showDialog(2).
 */
package com.mivorio.dev453956.app1042916;

/**
 * Shows dialog 2 with only the item's title and description, leaving every other track info field
 * empty.
 */
final class Podcast39118_AssetErrorRunnable implements Runnable
{
    final Podcast39118 podcast;
    final AudioItem item;

    Podcast39118_AssetErrorRunnable(Podcast39118 screen, AudioItem itemToLoad)
    {
        this.podcast = screen;
        this.item = itemToLoad;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.hideTrackInfo();
        podcast.trackInfoTitle = item.title;
        // The fields the item cannot supply get empty strings, not null.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoMenu();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
