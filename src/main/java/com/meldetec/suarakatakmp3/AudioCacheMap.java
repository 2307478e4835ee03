/*
 * In-memory cache table keyed by track URI, holding progress, downloaded flag, file path and
 * status for each entry. Setters create a missing entry through item(), while getters fall back to
 * CacheItem.empty() without adding one. Only a status that differs from the stored one reaches the
 * listener. writeToParcel and CREATOR share one field order headed by VERSION, which is also the
 * file format that AudioCacheSaver writes and AudioCacheLoader reads.
 */
package com.meldetec.suarakatakmp3;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items keyed by track URI. Parcelable so that it travels to AudioCacheSaver and back
 * from AudioCacheLoader; the listener is not parcelled. Synchronized because the screens' cache
 * passes use it from worker threads.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final int VERSION = 1;

    /**
     * LinkedHashMap keeps insertion order, so a parcel lists entries in the order they were first
     * added and reads them back in that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private AudioCacheStore.CacheListener listener;

    public AudioCacheMap()
    {
    }

    /**
     * Creates and stores an empty CacheItem on first use of a key; every public caller holds this
     * object's lock, and CREATOR calls it only on its own new map.
     */
    private CacheItem item(String filename)
    {
        CacheItem item = items.get(filename);

        if (item == null)
        {
            item = new CacheItem();
            items.put(filename, item);
        }

        return item;
    }

    @Override
    public synchronized void setProgress(String filename, int progress)
    {
        item(filename).progress = progress;
    }

    @Override
    public synchronized void setProgressAndStatus(String filename, int progress, CacheItem.Status status)
    {
        item(filename).progress = progress;
        setStatus(filename, status);
    }

    @Override
    public synchronized void setStatus(String filename, CacheItem.Status status)
    {
        CacheItem item = item(filename);

        // Setting the same status again changes nothing and fires no callback; the listener runs
        // while this object's lock is held.
        if (item.status == status)
            return;

        item.status = status;

        if (listener != null)
            listener.onStatusChanged(filename, status);
    }

    @Override
    public synchronized void setFilePath(String filename, String path)
    {
        item(filename).filePath = path == null ? "" : path;
    }

    @Override
    public synchronized void setDownloaded(String filename, boolean downloaded)
    {
        item(filename).downloaded = downloaded;
    }

    @Override
    public synchronized boolean containsItem(String filename)
    {
        return items.containsKey(filename);
    }

    @Override
    public synchronized boolean isCached(String filename)
    {
        // A key with no entry counts as not cached.
        return containsItem(filename) && items.get(filename).downloaded;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String filename)
    {
        return getItem(filename).status;
    }

    @Override
    public synchronized String getFilePath(String filename)
    {
        return getItem(filename).filePath;
    }

    @Override
    public synchronized String getFileName(String filename)
    {
        return new File(getFilePath(filename)).getName();
    }

    @Override
    public synchronized CacheItem getItem(String filename)
    {
        CacheItem item = items.get(filename);
        // An unknown key gets CacheItem.empty() and is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    /** The app's cache folder: Android points java.io.tmpdir at Context.getCacheDir(). */
    @Override
    public String getCacheDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /** One file a URI: a hash of the whole URI, then its last path segment made safe. */
    @Override
    public String createFilePath(String filename)
    {
        String name = Uri.parse(filename).getLastPathSegment();
        name = name == null ? "" : "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(filename.hashCode()) + name).getAbsolutePath();
    }

    @Override
    public synchronized void setListener(AudioCacheStore.CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags)
    {
        // A reader that meets another VERSION returns an empty map, so the field order below must
        // match createFromParcel exactly.
        out.writeInt(VERSION);
        out.writeInt(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            out.writeInt(item.progress);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.status.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();

            if (in.readInt() != VERSION)
                return map;

            // A repeated key reuses its entry through item(), so its last record wins; an unknown
            // status name makes valueOf throw.
            for (int n = in.readInt(); n > 0; n--)
            {
                CacheItem item = map.item(in.readString());
                item.filePath = in.readString();
                item.progress = in.readInt();
                item.downloaded = in.readInt() != 0;
                item.status = CacheItem.Status.valueOf(in.readString());
            }

            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
