package com.mivorio.dev453956.app1042916;

/** How an episode that is not in the cache is played; stored by name as DEFAULT_PLAY_MODE. */
public enum PlayMode {
    /** Play it from the network. */
    STREAM,
    /** Download it, then play it from the cache. */
    DOWNLOAD
}
