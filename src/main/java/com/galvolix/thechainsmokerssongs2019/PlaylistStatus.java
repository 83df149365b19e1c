/*
 * Names each state of a playlist's load, expand and save phases, with error outcomes for all three
 * and cancelled outcomes for load and expand.
 */
package com.galvolix.thechainsmokerssongs2019;

/** Where a playlist manager stands with loading, expanding and saving its list. */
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
