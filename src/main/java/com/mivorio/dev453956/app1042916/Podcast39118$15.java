package com.mivorio.dev453956.app1042916;

/**
 * Receives the result of fetching the track info for an item.
 */
final class Podcast39118$15 implements Fetcher.FetchListener
{
    final Podcast39118 podcast;
    final AudioItem item;

    Podcast39118$15(Podcast39118 screen, AudioItem itemToLoad)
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
    public final void onFetchError(String html, int errorCode)
    {
        // Only these error codes keep the fetched text
        switch (errorCode)
        {
            // Other codes drop the text, so lastBadHtml keeps its previous value.
            case -3:
            case -1:
                podcast.lastBadHtml = html;
                break;
        }
    }
}
