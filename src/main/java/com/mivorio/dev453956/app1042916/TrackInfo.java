/*
 * Plain holder of a stream server's listener counts, bitrate and current title, with one shared
 * instance for the no-info case.
 */
package com.mivorio.dev453956.app1042916;

/**
 * The status of a live stream's server, as its SHOUTcast status page (7.html) gives it.
 */
public class TrackInfo {

    /**
     * Built once with every count 0 and notes "", so callers can test for no info by identity.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int totalListeners;
    public int bitrate;
    String notes = "";

    /**
     * @return the one instance that stands for "no info"; compare with ==
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * @return the stream's current song title, "" when there is none
     */
    public String getNotes() {
        return notes;
    }
}
