package com.meldetec.suarakatakmp3;

/**
 * Status of a playlist manager's last job, stored by name in its preferences and sent as the
 * STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name, so renaming a constant leaves saved statuses unreadable.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
