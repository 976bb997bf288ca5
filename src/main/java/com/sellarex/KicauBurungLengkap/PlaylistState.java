/*
 * Names the states a playlist manager reports. The names are stored and parsed back with valueOf,
 * so renaming or removing a constant makes stored values fail to parse.
 */
package com.sellarex.KicauBurungLengkap;

/**
 * What a PlaylistManager is doing, or how its last job ended. The names are stored in the
 * manager's preferences and sent in its STATUS extra, and read back with valueOf.
 */
public enum PlaylistState {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
