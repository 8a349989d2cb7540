/*
 * Declares only the nested callback that receives a cache item's key and its new status.
 */
package com.galberia.hainistuiwimboharmonize;

/**
 * Something that follows the status of cache items.
 */
public interface StatusListener {
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
