/*
 * Names where a manager's work stands: LOADING, EXPANDING and SAVING each pair with a finished and
 * an error constant, and two with a cancelled one.
 */
package com.mivorio.dev453956.app1042916;

/**
 * Where a playlist manager is with its playlist. The managers store name() in their preferences and
 * send it in broadcasts, so a constant must not be renamed.
 */
public enum PlaylistStatus
{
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
