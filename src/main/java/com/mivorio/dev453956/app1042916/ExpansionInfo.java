/*
 * Carries an audio file's artist, album and year tags.
 */
package com.mivorio.dev453956.app1042916;

/**
 * The tags of an audio file; null where the file has none.
 */
public class ExpansionInfo {
    public String artist;
    public String album;
    public String year;
}
