package com.garbevik.thecranberries;

/**
 * Tags read from an audio file. A field is null when the file has no such tag.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
