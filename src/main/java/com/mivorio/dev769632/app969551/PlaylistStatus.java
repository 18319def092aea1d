/*
 * States a playlist manager reports: the steps loading, expanding and saving, and their success,
 * error and cancellation outcomes.
 */
package com.mivorio.dev769632.app969551;

/**
 * Where a playlist manager is in its work. The managers keep the name in their preferences and
 * send it in the STATUS extra, so the names must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	FRESH,
	STALE,
	NOT_FOUND,
	EXPANDED,
	SAVED,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
