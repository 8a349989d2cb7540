/*
 * Plain data holder for one playlist track; path is also the key used to look the track up in
 * cache maps.
 */
package com.galberia.hainistuiwimboharmonize;

/**
 * One track: its file's URL, title, description and track type.
 */
public class AudioItem {
    public String path;
    public String title;
    public String description;
    public String trackType;

    public AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
