/*
 * Receives the finished tag lookup for one list item, drops the waiting dialog and the screen's
 * references to the pending lookup, then fills the screen's track info fields and opens the sheet.
 */
package com.mivorio.dev453956.app1042916;

/**
 * Shows a file's tags in the list screen's track info sheet (dialog 2) in place of its progress dialog (3).
 */
final class TrackInfoCallback implements InfoCallback {
    final Podcast39117 podcast;
    final AudioItem item;

    TrackInfoCallback(Podcast39117 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void onInfoLoaded(ExpansionInfo info) {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingTrackInfoItem = null;
        podcast.trackInfoTitle = item.title;
        // A failed lookup (null info) or a missing tag leaves the field as "", never null; title
        // and description always come from the list item.
        podcast.trackInfoArtist = (info != null && info.artist != null) ? info.artist : "";
        podcast.trackInfoAlbum = (info != null && info.album != null) ? info.album : "";
        podcast.trackInfoYear = (info != null && info.year != null) ? info.year : "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
