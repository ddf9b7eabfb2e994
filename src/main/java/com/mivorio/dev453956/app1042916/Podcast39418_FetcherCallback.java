/*
 * Hands a fetch's outcome for one AudioItem back to the activity. Track info that was found goes
 * to Podcast39418.showTrackInfo together with the item this callback was made for.
 */
package com.mivorio.dev453956.app1042916;

final class Podcast39418_FetcherCallback implements Fetcher.FetchListener
{
    final AudioItem item;
    final Podcast39418 activity;

    Podcast39418_FetcherCallback(Podcast39418 podcast, AudioItem audioItem)
    {
        activity = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        Podcast39418.showTrackInfo(activity, item, trackInfo);
    }

    /**
     * Only ERROR_BAD_PAGE and ERROR_NETWORK keep the uri in lastBadHtml; ERROR_CANCELLED and all
     * other codes are ignored.
     */
    @Override
    public final void onFetchError(String uri, int errorCode)
    {
        switch (errorCode)
        {
        case Fetcher.ERROR_CANCELLED:
        default:
            return;

        case Fetcher.ERROR_NETWORK:
        case Fetcher.ERROR_BAD_PAGE:
            // A later failure overwrites the uri of an earlier one, and nothing here clears it.
            activity.lastBadHtml = uri;
            break;
        }
    }
}
