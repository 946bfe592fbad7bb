/*
 * Names each stage of loading, expanding and saving a playlist, with its finished, failed and
 * cancelled outcomes.
 */
package com.midatix;

/**
 * The playlist manager's status, kept in preferences under its name.
 */
enum PlaylistManagerStatus {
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
