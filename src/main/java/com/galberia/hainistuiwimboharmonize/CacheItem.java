/*
 * A mutable per-URI record that starts as READY with zero progress, downloaded false and an empty
 * file name. empty() and copy() both return new objects, so changing a copy never alters the item
 * it came from.
 */
package com.galberia.hainistuiwimboharmonize;

/**
 * One URI in an AudioCacheMap: its download status and progress, whether its file is downloaded,
 * and the name of that file in the map's directory.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    public int progress;
    public boolean downloaded;
    public String fileName = "";

    /**
     * A fresh item that stands for a URI the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.progress = progress;
        item.downloaded = downloaded;
        item.fileName = fileName;
        return item;
    }
}
