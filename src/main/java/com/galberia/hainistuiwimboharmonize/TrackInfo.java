/*
 * Holds the artist, album and genre of a recording, built from one tab-separated line of text.
 */
package com.galberia.hainistuiwimboharmonize;

/**
 * What the metadata service knows of a recording.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * An "artist TAB album TAB genre" line.
     */
    static TrackInfo parse(String body) {
        // The -1 limit keeps empty fields, so "A\t\tG" gives an empty album; fields past the end
        // become empty strings.
        String[] f = body.trim().split("\t", -1);
        return new TrackInfo(f[0], f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : "");
    }
}
