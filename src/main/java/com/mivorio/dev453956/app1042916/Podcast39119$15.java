package com.mivorio.dev453956.app1042916;

final class Podcast39119$15 implements Fetcher.FetchListener
{
    final Podcast39119 owner;
    final AudioItem audioItem;
    
    Podcast39119$15(Podcast39119 podcast, AudioItem item)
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
    public final void onFetchError(String html, int error)
    {
      // Only error codes -3 and -1 keep the returned html in lastBadHtml; every other code is
      // ignored.
      switch (error)
      {
      default: 
        return;
      case -3: 
      case -1: 
        owner.lastBadHtml = html;
        return;
      }
    }
  }
