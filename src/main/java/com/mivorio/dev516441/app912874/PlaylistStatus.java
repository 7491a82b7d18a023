package com.mivorio.dev516441.app912874;

/**
 * Where a playlist manager stands with its playlist file. The managers store name() in their
 * preferences and broadcasts and read it back with valueOf, so the names must not change.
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
