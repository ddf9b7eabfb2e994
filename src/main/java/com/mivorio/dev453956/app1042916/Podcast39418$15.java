package com.mivorio.dev453956.app1042916;

final class Podcast39418$15 implements Fetcher.FetchListener
{
    final AudioItem item;
    final Podcast39418 activity;

    Podcast39418$15(Podcast39418 podcast, AudioItem audioitem)
    {
        activity = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        Podcast39418.showTrackInfo(activity, item, trackinfo);
    }

    /**
     * Only codes -1 and -3 keep the text in lastBadHtml; -2 and all other codes are ignored.
     */
    @Override
    public final void onFetchError(String s, int i)
    {
        switch (i)
        {
        case -2:
        default:
            return;

        case -3: 
        case -1: 
            activity.lastBadHtml = s;
            break;
        }
    }
}
