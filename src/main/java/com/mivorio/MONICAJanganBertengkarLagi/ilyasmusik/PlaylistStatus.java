/*
 * Names the states of a playlist manager's load, expand and save steps. Because the names are
 * stored and read back with valueOf, renaming a constant breaks reading earlier values.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

/**
 * What a playlist manager is doing or last did. The managers store the name in their
 * preferences, and the screens read it back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    // Loaded, and young enough
    FRESH,
    // Read, but older than the allowed age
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
