/*
 * Groups states by operation: LOADING, EXPANDING and SAVING, each with its outcomes, plus UNKNOWN;
 * the name, not the ordinal, gets stored.
 */
package com.belbedex.Misharyrashidalafasy;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE stands. The managers persist the name in
 * their preferences under "STATUS" and send it as the STATUS extra; readers use valueOf.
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
