/*
 * Carries one Fetcher outcome back to the Podcast39118 screen for the item fixed at construction,
 * so each fetch needs its own callback instance. A result is passed with that item to
 * showTrackInfo. An error can only change lastBadHtml, and nothing here closes dialogs or clears
 * fetch state.
 */
package com.mivorio.dev453956.app1042916;

/**
 * Receives the result of fetching the track info for an item.
 */
final class Podcast39118_FetcherCallback implements Fetcher.FetchListener
{
    final Podcast39118 podcast;
    final AudioItem item;

    Podcast39118_FetcherCallback(Podcast39118 screen, AudioItem itemToLoad)
    {
        this.podcast = screen;
        this.item = itemToLoad;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Passes the item captured at construction along with its info.
        podcast.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onFetchError(String uri, int errorCode)
    {
        // Only these error codes keep the uri
        switch (errorCode)
        {
            // Other codes drop the uri, so lastBadHtml keeps its previous value.
            case Fetcher.ERROR_NETWORK:
            case Fetcher.ERROR_BAD_PAGE:
                podcast.lastBadHtml = uri;
                break;
        }
    }
}
