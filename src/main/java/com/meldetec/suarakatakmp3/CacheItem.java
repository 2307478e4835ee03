package com.meldetec.suarakatakmp3;

/**
 * What the cache knows of one track: its downloaded file, saved playback position and status.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Starts as an empty string rather than null.
     */
    public String filePath = "";
    public int progress;
    public boolean downloaded;
    public Status status = Status.NONE;

    /**
     * A new item on every call, so callers may change the one they get.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
