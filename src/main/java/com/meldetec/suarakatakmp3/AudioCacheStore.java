/*
 * Contract of the audio cache that AudioCacheMap implements; its entries are keyed by track URI
 * and hold progress, status, file path and a downloaded flag.
 */
package com.meldetec.suarakatakmp3;

/**
 * The audio cache: one CacheItem per track URI (the "filename" argument of every member).
 */
public interface AudioCacheStore
{
    /**
     * Told of each change of an entry's status, with the entry's key and its new status.
     */
    interface CacheListener
    {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    void setProgress(String filename, int progress);

    void setProgressAndStatus(String filename, int progress, CacheItem.Status status);

    void setStatus(String filename, CacheItem.Status status);

    void setFilePath(String filename, String path);

    void setDownloaded(String filename, boolean downloaded);

    boolean containsItem(String filename);

    boolean isCached(String filename);

    CacheItem.Status getStatus(String filename);

    String getFilePath(String filename);

    String getFileName(String filename);

    CacheItem getItem(String filename);

    String getCacheDirectory();

    String createFilePath(String filename);

    void setListener(AudioCacheStore.CacheListener listener);
}
