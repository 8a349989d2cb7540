/*
 * Callback that receives the result of one track-info lookup.
 */
package com.galberia.hainistuiwimboharmonize;

/**
 * Receives the track info of a recording; null when the service does not know it.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo track);
}
