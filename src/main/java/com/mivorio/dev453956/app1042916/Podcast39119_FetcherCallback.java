/*
 * Forwards one Fetcher's outcome to a Podcast39119 screen for the item fixed at construction. A
 * result goes with that item to showTrackInfo. An error can only set lastBadHtml, and it leaves
 * the screen's task, pending item and dialogs as they are.
 */
package com.mivorio.dev453956.app1042916;

final class Podcast39119_FetcherCallback implements Fetcher.FetchListener
{
    final Podcast39119 owner;
    final AudioItem audioItem;
    
    Podcast39119_FetcherCallback(Podcast39119 podcast, AudioItem item)
    {
      owner = podcast;
      audioItem = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      owner.showTrackInfo(audioItem, trackInfo);
    }
    
    @Override
    public final void onFetchError(String uri, int error)
    {
      // Only ERROR_NETWORK and ERROR_BAD_PAGE keep the uri in lastBadHtml; every other code is
      // ignored.
      switch (error)
      {
      default: 
        return;
      case Fetcher.ERROR_NETWORK:
      case Fetcher.ERROR_BAD_PAGE:
        owner.lastBadHtml = uri;
        return;
      }
    }
  }
