/*
 * Status values for the playlist manager's requests, grouped by operation. Loading, expanding and
 * saving each have a running value, a done value and an error value. Only loading and expanding
 * have a cancelled value, and loading also reports whether the stored playlist is fresh, stale or
 * missing.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

/**
 * The state of the playlist manager's last request, persisted by
 * {@link Audioplayer_1594093708_c08eec4237_PlaylistManager} and sent as the STATUS extra.
 */
public enum PlaylistStatus {
    /** Nothing was ever recorded. */
    UNKNOWN,
    /** A LOAD is running (also left when the stored file is unreadable or the load cancelled). */
    LOADING,
    /** The stored playlist was young enough and is loaded. */
    FRESH,
    /** The stored playlist is older than the allowed age. */
    STALE,
    /** There is no stored playlist. */
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    /** An EXPAND is running. */
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    /** A SAVE, or the save after an EXPAND, is running. */
    SAVING,
    SAVED,
    ERROR_SAVING
}
