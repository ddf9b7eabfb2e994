/*
 * Forwards a fetched status to the Podcast39117 screen for its item. On a network or bad-page
 * error it stores the failing uri in that screen's lastBadHtml field.
 */
package com.mivorio.dev453956.app1042916;

/**
 * Hands a live stream's fetched status to the list screen, or keeps the uri it failed on.
 */
final class FetcherCallback implements Fetcher.FetchListener {
    final Podcast39117 podcast;
    final AudioItem item;

    FetcherCallback(Podcast39117 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        podcast.showTrackInfo(item, trackInfo);
    }

    @Override
    public void onFetchError(String uri, int errorCode) {
        // A cancelled fetch matches no case, so lastBadHtml keeps its value.
        switch (errorCode) {
        case Fetcher.ERROR_NETWORK:
        case Fetcher.ERROR_BAD_PAGE:
            podcast.lastBadHtml = uri;
            break;
        }
    }
}
