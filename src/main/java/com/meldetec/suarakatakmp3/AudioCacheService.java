/*
 * Runs a long-lived Android service that keeps an audio cache map in memory, answers every
 * AudioCacheStore call by passing it to that map, and coordinates the separate FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services. Requests arrive as intents in onStartCommand or
 * as direct calls through the binder. They start one of those worker services, whose result
 * broadcasts come back to the three inner receivers. The receivers update the cache and
 * re-broadcast the outcome under AudioCache actions. The fields loadingFileName, savingFileName
 * and pendingFileName order a cache switch so that the current file is saved before the next one
 * is loaded.
 */
package com.meldetec.suarakatakmp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
    /**
     * Target of every delegating method. A LOADED broadcast replaces it wholesale, and onDestroy
     * sets it to null, which is why each delegate checks it and falls back to a default.
     */
    private AudioCacheStore cache;
    /**
     * External listener kept on the service rather than on the map, so it keeps getting status
     * changes after a load swaps in a new map instance.
     */
    private AudioCacheStore.CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose contents are currently in the cache, empty until the first load
     * completes. switchCache compares against it, and onDestroy saves to it.
     */
    private String loadedFileName = "";
    private boolean loading;
    private boolean saving;
    /**
     * File of the load in flight. Loader broadcasts naming any other file are ignored, and a
     * second loadCache for the same file is skipped.
     */
    private String loadingFileName;
    /**
     * File of the save in flight, used the same way as loadingFileName for saver broadcasts and
     * repeated saveCache calls.
     */
    private String savingFileName;
    /**
     * File to load once the current save finishes. switchCache sets it, and the saver receiver
     * consumes it on SAVED, CANCELLED or ERROR.
     */
    private String pendingFileName = "";
    private final Handler handler = new Handler();

    /**
     * Creates a map up front so that store calls made before onCreate still reach a real map.
     */
    public AudioCacheService()
    {
        super();
        cache = new AudioCacheMap();
    }

    /**
     * The setters below silently drop the call once cache is null, which happens after onDestroy.
     */
    @Override
    public void setProgress(String filename, int progress)
    {
        if (cache != null)
            cache.setProgress(filename, progress);
    }

    @Override
    public void setProgressAndStatus(String filename, int progress, CacheItem.Status status)
    {
        if (cache != null)
            cache.setProgressAndStatus(filename, progress, status);
    }

    @Override
    public void setStatus(String filename, CacheItem.Status status)
    {
        if (cache != null)
            cache.setStatus(filename, status);
    }

    @Override
    public void setFilePath(String filename, String path)
    {
        if (cache != null)
            cache.setFilePath(filename, path);
    }

    @Override
    public void setDownloaded(String filename, boolean downloaded)
    {
        if (cache != null)
            cache.setDownloaded(filename, downloaded);
    }

    /**
     * The queries below return neutral defaults (false, NONE, empty string) when there is no
     * cache, so callers never receive null from them.
     */
    @Override
    public boolean containsItem(String filename)
    {
        if (cache != null)
            return cache.containsItem(filename);
        return false;
    }

    @Override
    public boolean isCached(final String filename)
    {
        if (cache != null)
            return cache.isCached(filename);
        return false;
    }

    @Override
    public CacheItem.Status getStatus(String filename)
    {
        if (cache != null)
            return cache.getStatus(filename);
        return CacheItem.Status.NONE;
    }

    @Override
    public String getFilePath(String filename)
    {
        if (cache != null)
            return cache.getFilePath(filename);
        return "";
    }

    @Override
    public String getFileName(String filename)
    {
        if (cache != null)
            return cache.getFileName(filename);
        return "";
    }

    @Override
    public CacheItem getItem(String filename)
    {
        if (cache != null)
            return cache.getItem(filename);
        // Returns CacheItem.empty() rather than null when the service has no cache.
        return CacheItem.empty();
    }

    @Override
    public String getCacheDirectory()
    {
        if (cache != null)
            return cache.getCacheDirectory();
        return "";
    }

    @Override
    public String createFilePath(String filename)
    {
        if (cache != null)
            return cache.createFilePath(filename);
        return "";
    }

    @Override
    public void setListener(AudioCacheStore.CacheListener listener)
    {
        // Both cache listeners (the one from onCreate and the one attached after a load) forward
        // to this field, so changing it takes effect immediately for whichever map is current.
        this.listener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a binder wrapping this instance, so they can call download,
        // switchCache and the store methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        // Rebuilds the map if it was dropped or is the shared EMPTY instance, so the listener
        // below is never attached to that shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        // Each status change is sent out twice: as a STATUS_CHANGE broadcast and to the external
        // listener, if one is set.
        cache.setListener(new AudioCacheStore.CacheListener()
        {
            @Override
            public void onStatusChanged(String filename, CacheItem.Status status)
            {
                broadcastStatus(filename, status);

                if (listener != null)
                    listener.onStatusChanged(filename, status);
            }
        });

        // Each receiver is registered at most once, guarded by its null field. The permission
        // argument means only senders holding the BROADCAST permission are delivered.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.meldetec.suarakatakmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.meldetec.suarakatakmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.meldetec.suarakatakmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.meldetec.suarakatakmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                // The null scheduler makes onReceive run on the main thread, the same thread as
                // the service callbacks, so the receivers and the service methods share these
                // fields without locking.
                registerReceiver(downloaderReceiver, filter, "com.meldetec.suarakatakmp3.permission.BROADCAST", null);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.meldetec.suarakatakmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.meldetec.suarakatakmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.meldetec.suarakatakmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                registerReceiver(saverReceiver, filter, "com.meldetec.suarakatakmp3.permission.BROADCAST", null);
                // A fresh saver receiver starts with no save in flight.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.meldetec.suarakatakmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.meldetec.suarakatakmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.meldetec.suarakatakmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                registerReceiver(loaderReceiver, filter, "com.meldetec.suarakatakmp3.permission.BROADCAST", null);
                // A fresh loader receiver starts with no load in flight.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so results from any worker still running are no longer
        // handled here.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFileName before the final save matters: otherwise saveCache would
            // skip the file if it matched a save already in flight.
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Starts a last save of the loaded file. If nothing was loaded, loadedFileName is empty
        // and saveCache does nothing.
        saveCache(loadedFileName);

        // Detaches the listener and drops the map, so later delegate calls become no-ops.
        if (cache != null)
            cache.setListener(null);

        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_NOT_STICKY: the system does not recreate the service just to redeliver a null
        // intent after killing it.
        int result = Service.START_NOT_STICKY;
        String action = intent.getAction();

        if (action.equals("com.meldetec.suarakatakmp3.AudioCache.action.START"))
        {
            // Do nothing
        }
        else if (action.equals("com.meldetec.suarakatakmp3.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.FILENAME");

            // A missing or empty FILENAME extra falls back to the default cache file name. The
            // same rule applies to LOAD_CACHE below.
            if (filename == null || filename.length() == 0)
                filename = "com.meldetec.suarakatakmp3_cache.dat";

            saveCache(filename);
        }
        else if (action.equals("com.meldetec.suarakatakmp3.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.FILENAME");

            if (filename == null || filename.length() == 0)
                filename = "com.meldetec.suarakatakmp3_cache.dat";

            loadCache(filename);
        }
        else if (action.equals("com.meldetec.suarakatakmp3.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        else if (action.equals("com.meldetec.suarakatakmp3.AudioCache.action.DOWNLOAD"))
        {
            final String uri = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.FROM_URI");
            // Both flags default to false when the extra is absent.
            final boolean overwrite = intent.getBooleanExtra("com.meldetec.suarakatakmp3.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.meldetec.suarakatakmp3.extra.AUTOPLAY", false);

            download(uri, overwrite, autoplay);
        }
        else if (action.equals("com.meldetec.suarakatakmp3.AudioCache.action.DELETE"))
        {
            final String uri = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.FROM_URI");

            // The FROM_URI extra is used as the cache key for deletion, matching how download
            // stores entries under their URI.
            deleteCachedFile(uri);
        }

        return result;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Starts an asynchronous load. The new map arrives later through the LOADED broadcast handled
     * by AudioCacheLoaderReceiver. Empty names, a missing cache and a repeat of the load already
     * in flight are ignored.
     */
    final void loadCache(String filename)
    {
        if (filename == null || filename.length() <= 0 || cache == null)
            return;

        if (filename.equals(loadingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.meldetec.suarakatakmp3.extra.FILENAME", filename);
        loading = true;
        loadingFileName = filename;

        startService(intent);

        // A load started for the pending file satisfies the pending request, so it is cleared
        // here.
        if (filename.equals(pendingFileName))
            pendingFileName = "";
    }

    /**
     * Starts an asynchronous save that carries the entire map as a parcelable extra, which is why
     * cache must be an AudioCacheMap. A repeat of the save in flight is skipped.
     */
    private void saveCache(String filename)
    {
        if (filename == null || filename.length() <= 0 || cache == null)
            return;

        if (filename.equals(savingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.meldetec.suarakatakmp3.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.meldetec.suarakatakmp3.extra.FILENAME", filename);
        saving = true;
        savingFileName = filename;

        startService(intent);
    }

    /**
     * Changes which file backs the cache. For example, with a.dat loaded, switchCache("b.dat")
     * sets pending to b.dat and saves a.dat, and the saver receiver then loads b.dat. With nothing
     * loaded, b.dat is loaded at once. Switching to the loaded file only clears any pending
     * switch. filename must not be null.
     */
    public final void switchCache(final String filename)
    {
        if (filename.length() <= 0)
            return;

        if (loadedFileName == null || loadedFileName.length() == 0)
            loadCache(filename);
        else
        {
            if (!filename.equals(loadedFileName))
            {
                pendingFileName = filename;
                saveCache(loadedFileName);
            }
            else
                pendingFileName = "";
        }
    }

    /**
     * Returns true if the file is already on disk (and ALREADY_IN_CACHE is broadcast) or if a
     * download was started. Returns false when there is no cache, the uri is empty, or caching is
     * disabled. A cached entry whose file has vanished falls through and is downloaded again.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay)
    {
        if (cache == null || uri == null || uri.length() <= 0)
            return false;

        if (!overwrite && cache.isCached(uri))
        {
            String toPath = cache.getFilePath(uri);

            // The cached flag alone is not trusted: the file must still exist at the stored path
            // before the shortcut is taken.
            if (new File(toPath).exists())
            {
                cache.setStatus(uri, CacheItem.Status.READY);

                // Broadcast file already downloaded
                Intent intent = new Intent();
                intent.setAction("com.meldetec.suarakatakmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.meldetec.suarakatakmp3.extra.FROM_URI", uri);
                intent.putExtra("com.meldetec.suarakatakmp3.extra.TO_PATH", toPath);
                intent.putExtra("com.meldetec.suarakatakmp3.extra.AUTOPLAY", autoplay);

                sendBroadcast(intent);

                return true;
            }
        }

        // Checked only after the shortcut, so files already on disk are still served while caching
        // is turned off.
        if (!CachePreferences.isEnabled())
            return false;

        // Marks the entry QUEUED before the downloader starts. The DOWNLOADING broadcast later
        // moves it on.
        cache.setStatus(uri, CacheItem.Status.QUEUED);

        File dir = new File(cache.getCacheDirectory());
        // Makes sure the cache directory exists before the downloader writes into it.
        dir.mkdirs();

        final String filePath = cache.createFilePath(uri);
        // The path is stored in the entry before the download starts, so the entry already points
        // at the target while it downloads, and TO_PATH below is read back from the entry.
        cache.setFilePath(uri, filePath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.meldetec.suarakatakmp3.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.meldetec.suarakatakmp3.extra.TO_PATH", cache.getFilePath(uri));
        downloadIntent.putExtra("com.meldetec.suarakatakmp3.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.meldetec.suarakatakmp3.extra.AUTOPLAY", autoplay);
        // The downloader is always told not to overwrite. The caller's overwrite flag here only
        // decides whether the already-cached shortcut above is skipped.
        downloadIntent.putExtra("com.meldetec.suarakatakmp3.extra.OVERWRITE", false);

        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        // The downloader is told to reject text/html responses, such as an HTML page returned
        // where audio was expected.
        unacceptableTypes.add("text/html");

        downloadIntent.putStringArrayListExtra("com.meldetec.suarakatakmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        startService(downloadIntent);

        return true;
    }

    /**
     * Only a download in DOWNLOADING state gets a CANCEL intent sent to the downloader. QUEUED and
     * any other status are left alone. The outcome arrives as a CANCELLED broadcast, which sets
     * the status to CANCELLED.
     */
    public final void cancelDownload(final String uri)
    {
        if (cache == null || uri == null || uri.length() <= 0)
            return;

        final CacheItem.Status status = cache.getStatus(uri);

        if (status == CacheItem.Status.QUEUED)
        {
            // Queued downloads are not cancelled here
        }
        else if (status == CacheItem.Status.DOWNLOADING)
        {
            // Let the downloader cancel the download
            Intent intent = new Intent("com.meldetec.suarakatakmp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.meldetec.suarakatakmp3.extra.FROM_URI", uri);

            startService(intent);
        }
    }

    /**
     * Returns false if caching is disabled, the name is empty, or the entry is not cached. Returns
     * true once removal has been handled or started. The true result does not mean the file is
     * gone yet: when a file exists, deletion runs in FileDeleteTask and its result is reported by
     * a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String filename)
    {
        if (cache == null || filename == null || filename.length() <= 0 || !CachePreferences.isEnabled())
            return false;

        // Check if file is cached
        if (!cache.isCached(filename))
            return false;

        final String path = cache.getFilePath(filename);

        // A cached entry without a path has nothing to delete, so it is left unchanged and
        // reported as handled.
        if (path == null || path.length() <= 0)
            return true;

        final File file = new File(path);

        if (file.exists())
        {
            // State changes happen only in this callback, after the background delete reports its
            // result.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public void onResult(boolean result)
                {
                    if (result)
                    {
                        cache.setDownloaded(filename, false);
                        // The entry is kept but marked not downloaded with status READY, so a
                        // later download call fetches the file again.
                        cache.setStatus(filename, CacheItem.Status.READY);

                        // Now broadcast our success
                        Intent intent = new Intent();
                        intent.setAction("com.meldetec.suarakatakmp3.AudioCache.broadcast.DELETED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.meldetec.suarakatakmp3.extra.FROM_URI", filename);
                        intent.putExtra("com.meldetec.suarakatakmp3.extra.TO_PATH", path);
                        sendBroadcast(intent);
                    }
                    else
                    {
                        // Broadcast an error
                        String error = getString(R.string.unable_to_delete_file, path);

                        Intent intent = new Intent();
                        intent.setAction("com.meldetec.suarakatakmp3.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.meldetec.suarakatakmp3.extra.ERROR_MESSAGE", error);
                        intent.putExtra("com.meldetec.suarakatakmp3.extra.FILE", filename);
                        sendBroadcast(intent);
                    }
                }
            });

            deleteTask.execute(new String[]{path});
        }
        else
        {
            // The file is already gone, so the entry is updated at once and no DELETED broadcast
            // is sent.
            cache.setDownloaded(filename, false);
            cache.setStatus(filename, CacheItem.Status.READY);
        }

        return true;
    }

    final void broadcastStatus(String filename, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.suarakatakmp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name so it fits a string extra.
        intent.putExtra("com.meldetec.suarakatakmp3.extra.STATUS", status.name());
        intent.putExtra("com.meldetec.suarakatakmp3.extra.FILE", filename);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.suarakatakmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.suarakatakmp3.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Generic error broadcast with an empty FILE extra and no message, used when no specific file
     * or text is available.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.suarakatakmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.suarakatakmp3.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Each of the three saver outcomes ends the save, then starts any pending load. A switchCache
     * therefore proceeds even when saving the old file was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.meldetec.suarakatakmp3.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.FILENAME");

                // Broadcasts for a file other than the current save are ignored, so stale or
                // foreign results cannot end this save.
                if (filename == null || !filename.equals(savingFileName))
                    return;

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.meldetec.suarakatakmp3.AudioCache.broadcast.SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.meldetec.suarakatakmp3.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);

                saving = false;
                savingFileName = "";

                // Check if a load is pending
                if (pendingFileName != null && pendingFileName.length() > 0)
                {
                    // savingFileName is already cleared, and loadCache sets loadingFileName, so
                    // the loader result for the pending file will be accepted.
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.meldetec.suarakatakmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.FILENAME");

                if (filename == null || !filename.equals(savingFileName))
                    return;

                broadcastCancelled(filename);

                saving = false;
                savingFileName = "";

                // Check if a load is pending
                if (pendingFileName != null && pendingFileName.length() > 0)
                {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.meldetec.suarakatakmp3.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.FILENAME");

                if (filename == null || !filename.equals(savingFileName))
                    return;

                broadcastError();

                saving = false;
                savingFileName = "";

                // Check if a load is pending
                if (pendingFileName != null && pendingFileName.length() > 0)
                {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Only LOADED changes the cache. CANCELLED and ERROR end the load, but the previous map and
     * loadedFileName stay in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.meldetec.suarakatakmp3.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.FILENAME");

                // Broadcasts that do not match the load in flight are ignored, so only the
                // requested file can replace the cache.
                if (filename == null || !filename.equals(loadingFileName))
                    return;

                loadedFileName = filename;
                // The map built by the loader replaces the current one. Entries not in the loaded
                // file are no longer known to the service.
                cache = (AudioCacheMap) intent.getParcelableExtra("com.meldetec.suarakatakmp3.extra.AUDIO_CACHE");

                if (filename.equals(pendingFileName))
                    pendingFileName = "";

                // The loaded map arrives without this service's listener, so the same forwarding
                // listener as in onCreate is attached again.
                cache.setListener(new AudioCacheStore.CacheListener()
                {
                    @Override
                    public void onStatusChanged(String filename, CacheItem.Status status)
                    {
                        broadcastStatus(filename, status);

                        if (listener != null)
                            listener.onStatusChanged(filename, status);
                    }
                });

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.meldetec.suarakatakmp3.AudioCache.broadcast.LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.meldetec.suarakatakmp3.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);

                loading = false;
                // Cleared last, after loadedFileName and the new map are in place.
                loadingFileName = "";
            }
            else if ("com.meldetec.suarakatakmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.FILENAME");

                if (filename == null || !filename.equals(loadingFileName))
                    return;

                // Reports the cancelled load under the AudioCache CANCELLED action with the file
                // name.
                broadcastCancelled(filename);

                loading = false;
                loadingFileName = "";
            }
            else if ("com.meldetec.suarakatakmp3.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.FILENAME");

                if (filename == null || !filename.equals(loadingFileName))
                    return;

                broadcastError();

                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Maps downloader events onto entry status and re-broadcasts them under AudioCache actions.
     * Any uri with no entry in the current cache is ignored, for example one from a cache file
     * that has since been switched out.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.meldetec.suarakatakmp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String uri = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.FROM_URI");

                if (uri == null || uri.length() <= 0 || !cache.containsItem(uri))
                    return;

                final String toPath = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.TO_PATH");

                // DOWNLOADING replaces the QUEUED status set when download started the job.
                cache.setStatus(uri, CacheItem.Status.DOWNLOADING);

                Intent broadcast = new Intent();
                broadcast.setAction("com.meldetec.suarakatakmp3.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.meldetec.suarakatakmp3.extra.FROM_URI", uri);
                broadcast.putExtra("com.meldetec.suarakatakmp3.extra.TO_PATH", toPath);

                sendBroadcast(broadcast);
            }

            if ("com.meldetec.suarakatakmp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String uri = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.FROM_URI");

                if (uri == null || uri.length() <= 0 || !cache.containsItem(uri))
                    return;

                final String toPath = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.TO_PATH");

                // Sets the downloaded flag together with the DOWNLOADED status, so a later
                // download call can take the already-cached shortcut.
                cache.setDownloaded(uri, true);
                cache.setStatus(uri, CacheItem.Status.DOWNLOADED);

                // The autoplay flag from the original request is passed on, as the downloader
                // echoed it back.
                boolean autoplay = intent.getBooleanExtra("com.meldetec.suarakatakmp3.extra.AUTOPLAY", false);

                Intent broadcast = new Intent();
                broadcast.setAction("com.meldetec.suarakatakmp3.AudioCache.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.meldetec.suarakatakmp3.extra.FROM_URI", uri);
                broadcast.putExtra("com.meldetec.suarakatakmp3.extra.TO_PATH", toPath);
                broadcast.putExtra("com.meldetec.suarakatakmp3.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
            }
            else if ("com.meldetec.suarakatakmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String uri = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.FROM_URI");

                if (uri == null || uri.length() <= 0 || !cache.containsItem(uri))
                    return;

                // Only the status changes here. No AudioCache-level CANCELLED broadcast is sent
                // for downloads.
                cache.setStatus(uri, CacheItem.Status.CANCELLED);
            }
            else if ("com.meldetec.suarakatakmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String uri = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.FROM_URI");

                if (uri == null || uri.length() <= 0 || !cache.containsItem(uri))
                    return;

                // The entry is marked ERROR before the error is reported.
                cache.setStatus(uri, CacheItem.Status.ERROR);

                // Check if we received an error message
                final String error = intent.getStringExtra("com.meldetec.suarakatakmp3.extra.ERROR_MESSAGE");

                // The downloader's message is forwarded with the uri when present. Otherwise the
                // generic error without a file is broadcast.
                if (error != null && error.length() > 0)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.meldetec.suarakatakmp3.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.meldetec.suarakatakmp3.extra.ERROR_MESSAGE", error);
                    broadcast.putExtra("com.meldetec.suarakatakmp3.extra.FILE", uri);
                    sendBroadcast(broadcast);
                }
                else
                {
                    broadcastError();
                }
            }
        }
    }
}
