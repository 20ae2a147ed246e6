/*
 * The states a playlist manager passes through, grouped by operation, with loading, expanding and
 * saving each followed by their outcomes, and UNKNOWN before any operation.
 */
package com.dev.app.nabil.cha3il;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE stands; its name is kept in preferences and
 * broadcasts
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
