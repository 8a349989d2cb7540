/*
 * Names each phase of a playlist job, from loading through expanding to saving, with its outcomes.
 */
package com.galberia.hainistuiwimboharmonize;

/**
 * The state of a PlaylistManager's last job, as stored in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
