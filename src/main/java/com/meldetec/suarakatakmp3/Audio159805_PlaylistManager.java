/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the playlist they produce in a static field that other code reads and replaces through
 * getCurrentPlaylist and setCurrentPlaylist. Each step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so the static readStatus and is* helpers can report
 * progress from any context. Results go out as broadcasts with CATEGORY_DEFAULT: loaded, not
 * loaded, expanded, saved or error. A CANCEL intent is handled on the main thread before it is
 * queued, and flags this instance, the running loader and the running expander.
 */
package com.meldetec.suarakatakmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio159805_PlaylistManager extends IntentService {
	/**
	 * No shown code resets this to false, so once a CANCEL arrives every later load in this
	 * instance ends CANCELLED_LOADING and every later expand ends CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted "STATUS" preference; broadcastError and the not-loaded broadcast send
	 * its name, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because the worker thread creates it and the main thread flags it in onStartCommand
	 * and onDestroy; it holds the loader of the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives any one service instance; LOAD and EXPAND replace it, and
	 * EXPAND and SAVE start from it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio159805_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Gives UNKNOWN when no status was ever stored; the stored string must be a PlaylistStatus
	 * constant name for valueOf, which setStatus ensures by writing status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preference file name and key must match those in setStatus, or this only ever sees
		// UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(
			"com.meldetec.suarakatakmp3.Audio159805.PlaylistManager",
			Context.MODE_PRIVATE);
		
		if (prefs != null) {
			String statusKey = "STATUS";
			if (prefs.contains(statusKey))
				status = PlaylistStatus.valueOf(
					prefs.getString(statusKey,PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public Audio159805_PlaylistManager() {
		super("Audio159805_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.StopMode.CANCELLED;
				if (expander != null) expander.cancel();
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still passed to super and queued; onHandleIntent matches no action
		// for it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		
		// NOTE: don't cancel when saving
		if ((status != PlaylistStatus.SAVING) && 
			(playlistStore != null) &&
			(playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistLoader.StopMode.CANCELLED;
		}
		
		// An expander that is started or running is cancelled as the service stops, unlike a
		// loader whose save is in progress.
		if ((expander != null) && (expander.isRunning() || expander.isStarted())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		String action = intent.getAction();

		if ("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is persisted first, so callers of isLoadingOrExpanding see it while the file
			// is read.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME");
			// Defaults to one day; zero or a negative value turns off the age check in
			// loadPlaylist.
			long   maxAge   = intent.getLongExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				DateUtils.DAY_IN_MILLIS);
			
			// A missing or empty filename ends with ERROR_LOADING; broadcastError leaves out the
			// filename extra when it is null.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				
			} else {
				Playlist playlist = loadPlaylist(filename,maxAge);
				
				// Cancellation is checked before the result, so a playlist read just before a
				// cancel is dropped and never published.
				if (cancelled ||
					(playlistStore != null && playlistStore.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					
				} else if (playlist == null) {
					
					// The status sent is whatever loadPlaylist left: STALE for an old file,
					// NOT_FOUND, ERROR_LOADING, or still LOADING when the open was cancelled or
					// failed without an exception.
					Intent broadcast = new Intent();
					broadcast.setAction("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					
				} else if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The static is replaced before the broadcast, so receivers that call
					// getCurrentPlaylist get the new playlist; the status stays FRESH.
					setCurrentPlaylist(playlist);
					broadcast.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			}
			
		} else if ("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			
			// Expansion works on whatever playlist the last load or expand stored; with none, it
			// ends with ERROR_EXPANDING.
			Playlist pl = getCurrentPlaylist();
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
				
			} else {
				String playlistId = pl.id;
				
				// All four ids must name string-array resources; 0, the default when an extra is
				// absent, is not a valid resource id.
				int filesResId = intent.getIntExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsResId = intent.getIntExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				String filename = intent.getStringExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off, but a null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(
					"com.meldetec.suarakatakmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,pl.id);
					// Reported once here; nothing was expanded to check below.
					return;
					
				} else if (pl != null) {
					Resources res = getResources();
					if (res != null) {
						// The field is replaced so that onStartCommand and onDestroy cancel this
						// expander, not an earlier one; creator, info, annotation and image come
						// from the current playlist.
						expander = new Playlist.PlaylistExpander(pl.id, pl.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descs = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							expander.creator = pl.creator;
							expander.info = pl.info;
							expander.annotation = pl.annotation;
							expander.image = pl.image;
							
							// Runs on the worker thread and returns only when expansion and build
							// are done.
							expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
						}
					}
				}
				
				// A cancel during expansion takes precedence over any playlist it produced.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcast);
					}
					
					// The save follows the PLAYLIST_EXPANDED broadcast, so listeners get that
					// first and then PLAYLIST_SAVED or an ERROR, and the status ends as SAVED or
					// ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
				}
			}
			
		} else if ("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Writes the static current playlist; if it is null or the filename is missing or
			// empty, the result is ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME"));
		}
	}
	
	/**
	 * Returns a playlist only when the file opens without cancel or failure and its timestamp is
	 * within maxAge; otherwise it returns null with the status set here, or left at LOADING. With
	 * maxAge at one day (86,400,000 ms), a file stamped 90,000,000 ms before now has age above
	 * maxAge and is STALE, and a timestamp later than now gives a negative age, which is also
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		try {
			playlistStore = new Playlist.PlaylistLoader();
			
			if (playlistStore != null) {
				// Taken before open, so the time open spends does not count toward the file's age.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					if ((maxAge > 0) && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// Must come before the IOException catch, since FileNotFoundException is a subclass of
			// it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping the playlist replaces the field, so onDestroy sees isSaving on it,
			// and the SAVING status set just above keeps onDestroy from cancelling it.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}
		}
	}
	
	/**
	 * commit, not apply, stores the value before the method returns, so readStatus in any
	 * component sees it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
			"com.meldetec.suarakatakmp3.Audio159805.PlaylistManager",
			Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work without a reference to
	 * the service and report the last status written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Each error broadcast carries the current status name; the filename and playlist id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.meldetec.suarakatakmp3.Audio159805.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcast.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcast.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}
}
