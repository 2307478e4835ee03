/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the current playlist in a static field that other components share. Each step records
 * its progress as a PlaylistStatus, both in a field and in private shared preferences, so other
 * components can poll it through readStatus and its helpers without binding to the service.
 * Outcomes go out as default-category broadcasts carrying the file name, playlist id or status
 * name. A CANCEL intent is caught in onStartCommand before it is queued, so it can stop the loader
 * or expander while another request is still running.
 */
package com.meldetec.suarakatakmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio159807_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the value last passed to setStatus and is what error and not-loaded broadcasts report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this and nothing here clears it, so any later LOAD or EXPAND
     * handled by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance and is shared with any caller of
     * getPlaylist and setPlaylist in the process.
     */
    private static Playlist playlist;

    public Audio159807_PlaylistManager() {
        super("Audio159807_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * Sends the ERROR action with the current status name; the file name and playlist id extras
     * are added only when non-null, so receivers must check that they are present.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcastIntent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            broadcastIntent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null on cancel, failure, stale content, a missing file or an IOException, and the
     * status tells the cases apart. The time is taken before open, so time spent opening does not
     * add to the content age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist newList = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // On cancel or failure the status is left unchanged, so the caller still sees the
                // LOADING it set before the call.
                if ((loader.isCancelled()) || (loader.hasFailed())) {
                } else {
                    // With the default maxAgeMS of 86,400,000 and a timestamp 25 hours old,
                    // contentAge is 90,000,000, which is over the limit, so the result is STALE
                    // and nothing is read. A timestamp in the future gives a negative age, which
                    // is also stale. A maxAgeMS of zero or less turns the age check off.
                    long contentAge = now - loader.timestamp;
                    if ((maxAgeMS > 0)
                            && ((contentAge < 0) || (contentAge > maxAgeMS)))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        newList = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newList;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, and gives UNKNOWN when no
     * status was ever stored; valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(
                "com.meldetec.suarakatakmp3.Audio159807.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS")))
            stat = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return stat;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reflects only the last stored status, which can be left over from an earlier run.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus stat = readStatus(cw);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus stat = readStatus(cw);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    /**
     * A null list or a null or empty file name goes straight to the ERROR_SAVING tail. On success
     * it reports SAVED, broadcasts PLAYLIST_SAVED with the file name and returns. An IOException
     * is printed and then falls through to the same error tail.
     */
    private void savePlaylist(Playlist list, String fileName) {
        if (list != null && fileName != null && !("".equals(fileName))) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets a CANCEL or onDestroy reach the loader that is saving.
            loader = new Playlist.PlaylistLoader(list);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent(
                            "com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", fileName);
                    this.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Reached on invalid input or when saving failed
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is set first; commit writes synchronously, so a readStatus call from another
     * component right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
                "com.meldetec.suarakatakmp3.Audio159807.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", newStatus.name());
                prefEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running, so a save in progress is not cut
        // off. An expander that is started or running is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null)
                    && ((loader.isLoading()) || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.StopMode.CANCELLED;
            }
        }
        if ((expander != null)
                && ((expander.isStarted()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent
                        .getStringExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME");
                // With no extra the limit is one day.
                long maxAgeMS = intent.getLongExtra(
                        "com.meldetec.suarakatakmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newList = loadPlaylist(filename, maxAgeMS);
                    // Any of the three cancel signals wins over a list that was returned; a
                    // cancelled load reports CANCELLED_LOADING through the ERROR broadcast.
                    if (cancelled
                            || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newList != null) {
                        if (newList != null) {
                            Intent broadcastIntent = new Intent(
                                    "com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(newList);
                            broadcastIntent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Also reached when a failed open left the status at LOADING.
                        Intent broadcastIntent = new Intent(
                                "com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist expandedList  = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current static playlist; when there is none the request
                // ends with ERROR_EXPANDING and an ERROR broadcast with no ids.
                Playlist listToExpand = getPlaylist();
                String currentPlaylistId;
                if (listToExpand != null) {
                    currentPlaylistId = listToExpand.id;
                    // A missing resource id extra gives 0, which getStringArray cannot resolve, so
                    // it throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(
                            "com.meldetec.suarakatakmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.meldetec.suarakatakmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.meldetec.suarakatakmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.meldetec.suarakatakmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpand = false;
                    // Since "".equals(null) is false, a null file name with the flag set still
                    // turns saveAfterExpand on, and savePlaylist then reports ERROR_SAVING.
                    if ((!"".equals(filename))
                            && (intent.getBooleanExtra(
                            "com.meldetec.suarakatakmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        saveAfterExpand = true;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listToExpand.id);
                        // Reported once here; nothing was expanded to check below.
                        return;
                    } else if (listToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    listToExpand.id, listToExpand.title);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the source metadata so the built list keeps it; only the
                                // tracks come from the resource arrays.
                                expander.creator = listToExpand.creator;
                                expander.info = listToExpand.info;
                                expander.annotation = listToExpand.annotation;
                                expander.image = listToExpand.image;
                                expandedList = expander
                                        .expand(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // An expander cancelled during expand or build wins over any list it
                    // returned.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedList != null) {
                            Intent broadcastIntent = new Intent(
                                    "com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(expandedList);
                            broadcastIntent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedList.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs only after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpand) {
                            savePlaylist(expandedList, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself, so the status is the same when it is
                // called from EXPAND.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getPlaylist(), intent
                        .getStringExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME"));
            } else if ("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every startService call, before the intent is queued, so a
        // CANCEL takes effect while another request is still being handled. The CANCEL intent
        // still goes to super and is queued, but onHandleIntent does nothing with it.
        if ((intent != null)
                && ("com.meldetec.suarakatakmp3.Audio159807.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                // Setting the state field directly is the only cancel step this code takes on a
                // loader, here and in onDestroy.
                loader.state = Playlist.PlaylistLoader.StopMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels the loader and expander again
            // if they are still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
