package com.valratro.walker.offline;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    /**
     * The year is kept as the tag's text, not as a number.
     */
    public String year;
}
