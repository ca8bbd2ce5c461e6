package com.privator.med_abdelmutalib;

/**
 * What a screen's PlaylistManager is doing or last did with its playlist. The managers store the
 * name in their shared preferences and send it in the status extra of their broadcasts.
 */
public enum PlaylistStatus {
    /** Nothing has been stored yet. */
    UNKNOWN,
    /**
     * The names are stored and broadcast, so renaming a constant makes values written under the
     * old name no longer match.
     */
    LOADING,
    /** The saved playlist file was read and is young enough. */
    FRESH,
    /** The saved playlist file is older than the maximum age, so it was not read. */
    STALE,
    /** There is no saved playlist file. */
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
