package com.cynelor.laguamysearch;

/**
 * The playlist manager's last job and its outcome. The names are stored in preferences and sent
 * in broadcasts, so renaming a constant breaks reading stored values.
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
