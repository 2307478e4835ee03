/*
 * Runs playlist work (load from file, expand from string-array resources, save to file) one intent
 * at a time on the IntentService worker thread, keeping the resulting playlist in a static field
 * that other components read through getCurrentPlaylist. Each step records a PlaylistStatus both
 * in a field and in shared preferences, so the static isExpanding-style helpers can query progress
 * without a service instance. Outcomes are announced as broadcasts whose action is
 * STATUS_BROADCAST plus a suffix. EXPAND works on the playlist left by an earlier LOAD or
 * setCurrentPlaylist and can chain into a save. CANCEL is acted on in onStartCommand, on the main
 * thread, by flagging the loader and expander that the worker is using.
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

/**
 * Service for loading or expanding and saving a playlist.
 */
public class Audio159804_PlaylistManager extends IntentService {

	/**
	 * Preferences file holding only the last status under STATUS_KEY; readStatus opens the same
	 * file from any context.
	 */
	private static final String STATUS_PREFS = "com.meldetec.suarakatakmp3.Audio159804.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Suffixes appended here are PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED,
	 * PLAYLIST_EXPANDED and ERROR.
	 */
	private static final String STATUS_BROADCAST = "com.meldetec.suarakatakmp3.Audio159804.PlaylistManager.broadcast.";
	
	/**
	 * Static, so it outlives this service instance; LOAD and EXPAND replace it, while SAVE and
	 * EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore; 
	private volatile Playlist.PlaylistExpander playlistExpander; 
   	/**
   	 * Set by a CANCEL intent; LOAD checks it after reading and EXPAND checks it before expanding.
   	 */
   	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads a playlist from the given file.
	 * Returns null if the file is missing, unreadable or older than maxAge.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before opening, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				// If open was cancelled or failed, null is returned without a new status, so the
				// status stays LOADING.
				if ( ! (playlistStore.isCancelled() || playlistStore.hasFailed()) ) {
					long savedAt = playlistStore.timestamp;
					long age = now - savedAt;
					// With the default one-day maxAge (86400000 ms), a file saved two days earlier
					// gives age 172800000 > maxAge, so it is STALE and null is returned; a
					// timestamp in the future (negative age) is also stale, and maxAge <= 0 turns
					// the check off.
					if (maxAge > 0 && (age < 0 || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
		        }				
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the last status stored in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains(STATUS_KEY)) {
			// Stored strings come from setStatus via name(), so valueOf maps them back; a value
			// that is not an enum name would make valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;		
	}
			
	/**
	 * Sets static current playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Constructor.
	 */
    public Audio159804_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio159804_PlaylistManager");
    }
    
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast below.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) { 
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();  
				broadcastIntent.setAction(STATUS_BROADCAST + "PLAYLIST_SAVED"); 
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
				broadcastIntent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				// Returns so a successful save does not fall through to the error path.
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Stores the status in memory and in the shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor prefsEditor = statusPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY, newStatus.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status once setStatus returns.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends an PlaylistManager error broadcast.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();  
		broadcastIntent.setAction(STATUS_BROADCAST + "ERROR"); 
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
		// Reports whatever status was set last, so callers set the status before calling this.
		broadcastIntent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status rather than the field, so it works from any component that
		// has a context.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)||(status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
                
        super.onCreate();        
    }

    /**
     * Cancels unfinished work; a running save is left to complete.
     */
    @Override
    public void onDestroy() {
    	// A load is marked cancelled, but while the status is SAVING the loader is left alone so
    	// the file write can finish.
    	if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistLoader.StopMode.CANCELLED;
		}
		// The expander is stopped only if it has started or is running.
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	boolean saveAfterExpanding;

    	if (intent != null) {
            final String action = intent.getAction();
            if ("com.meldetec.suarakatakmp3.Audio159804.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME");
            	// Defaults to one day when the intent carries no max age.
            	long maxAge = intent.getLongExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            	if (filename != null && ! "".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAge);
                	// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                	// even if a playlist was read.
                	if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
                	}
                	else if (playlist != null) {
                		if (playlist != null) {
            				Intent broadcastIntent = new Intent();  
            				broadcastIntent.setAction(STATUS_BROADCAST + "PLAYLIST_LOADED"); 
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
            				// Stored before broadcasting, so receivers that call
            				// getCurrentPlaylist see the new playlist.
            				setCurrentPlaylist(playlist);
            				broadcastIntent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", filename);
            				sendBroadcast(broadcastIntent);
            			}
            		} else {
        				Intent broadcastIntent = new Intent();  
        				broadcastIntent.setAction(STATUS_BROADCAST + "PLAYLIST_NOT_LOADED"); 
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
        				// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
        				// ERROR_LOADING, or LOADING when open was cancelled or failed.
        				broadcastIntent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.STATUS", status.name());
        				broadcastIntent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", filename);
        				sendBroadcast(broadcastIntent);
                	}
                }
                else {
    				// Reached when the intent has no filename or an empty one.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
                }
            } 
            else if ("com.meldetec.suarakatakmp3.Audio159804.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist, nothing can be expanded, and the else branch reports
                // ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
	                String playlistId = playlist.id;
					int filesResId = intent.getIntExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME");
					// Only an empty filename disables saving here; a null one still reaches
					// savePlaylist, which then reports ERROR_SAVING.
					saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
					Playlist expandedPlaylist = null;
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        			// Reported once here; nothing was expanded to check below.
	        			return;
	        		}
	        		else if (playlist != null) {
	        			Resources resources = this.getResources();
	        			if (resources != null) {
	        				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	        				if (playlistExpander != null) {
	        					String[] files = resources.getStringArray(filesResId);
	        					String[] titles = resources.getStringArray(titlesResId);
	        					String[] descriptions = resources.getStringArray(descriptionsResId);
	        					String[] trackTypes = resources.getStringArray(trackTypesResId);
	        					// The header fields are copied so the expanded playlist keeps the
	        					// original metadata.
	        					playlistExpander.creator = playlist.creator;
	        					playlistExpander.info = playlist.info;
	        					playlistExpander.annotation = playlist.annotation;
	        					playlistExpander.image = playlist.image;
	        					expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	                		}
	        			}
	        		}
	            	// Cancellation is checked before the result, so an expander cancelled mid-run
	            	// reports CANCELLED_EXPANDING.
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	            	}
	            	else if (expandedPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				if (expandedPlaylist != null) {
	        				Intent broadcastIntent = new Intent();  
	        				broadcastIntent.setAction(STATUS_BROADCAST + "PLAYLIST_EXPANDED"); 
	        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
	        				// Stored before broadcasting, so receivers of PLAYLIST_EXPANDED read
	        				// the expanded playlist.
	        				setCurrentPlaylist(expandedPlaylist);
	        				broadcastIntent.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	        				sendBroadcast(broadcastIntent);
	    				}
	    				if (saveAfterExpanding) {
	    					// Runs after the EXPANDED broadcast, moving the status on to SAVING
	    					// and then SAVED or ERROR_SAVING.
	    					savePlaylist(expandedPlaylist, filename);
	    				}
	            	}
	            	else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	                }
                }
                else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
                }
            } 
            else if ("com.meldetec.suarakatakmp3.Audio159804.PlaylistManager.action.SAVE".equals(action)) {

            	setStatus(PlaylistStatus.SAVING);

            	String filename = intent.getStringExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME");
				// Saves the static playlist; if none is set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
            } 
            else if ("com.meldetec.suarakatakmp3.Audio159804.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel handled in onStartCommand;
            } 
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
            final String action = intent.getAction();
            // Acted on here because onHandleIntent would only reach a queued CANCEL after the
            // current work finished.
            if ("com.meldetec.suarakatakmp3.Audio159804.PlaylistManager.action.CANCEL".equals(action)) {
         		cancelled = true;
        		if (playlistStore != null) {
        			playlistStore.state = Playlist.PlaylistLoader.StopMode.CANCELLED;
        		}
        		if (playlistExpander != null) {
        			playlistExpander.cancel();
        		}
				stopSelf();
			} 
        }
		// The super call still queues every intent, CANCEL included, for onHandleIntent, which
		// ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
