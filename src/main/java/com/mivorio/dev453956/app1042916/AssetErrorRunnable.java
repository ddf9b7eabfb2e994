/*
 * Fills the track info dialog from the item alone when its file cannot be read. It dismisses
 * dialog 3, writes the item's title and description into Podcast39117's trackInfo fields, blanks
 * the tag fields, resets the scroll and shows dialog 2. All fields are set before showDialog is
 * called.
 */
package com.mivorio.dev453956.app1042916;

/**
 * Shows the track info sheet with only the title and description when an asset cannot be opened.
 */
final class AssetErrorRunnable implements Runnable {
    final Podcast39117 podcast;
    final AudioItem item;

    AssetErrorRunnable(Podcast39117 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void run() {
        podcast.removeDialog(3);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
