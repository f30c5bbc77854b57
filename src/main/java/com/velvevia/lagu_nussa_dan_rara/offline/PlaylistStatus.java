package com.velvevia.lagu_nussa_dan_rara.offline;

/**
 * The state of the playlist manager's last request, persisted by
 * {@link Audioplayer_1594093708_c08eec4237_PlaylistManager}.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
