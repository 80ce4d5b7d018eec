package com.valratro.walker.offline;

/**
 * The states that a playlist manager persists and broadcasts while it loads, expands and saves.
 */
public enum PlaylistStatus {
    /**
     * One group of states for each step (loading, expanding, saving), each with its outcomes.
     */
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
