package com.meldetec.suarakatakmp3;

/**
 * The cache settings. The app offers no switch for them, so they stay on.
 */
public final class CachePreferences
{
    private CachePreferences()
    {
    }

    /** Whether tracks may be downloaded to, and kept in, the cache. */
    public static boolean isEnabled()
    {
        // Constant, so every path guarded by it always runs.
        return true;
    }

    /** Whether queued downloads are started again by the screens' cache passes. */
    public static boolean isAutoDownloadEnabled()
    {
        return true;
    }
}
