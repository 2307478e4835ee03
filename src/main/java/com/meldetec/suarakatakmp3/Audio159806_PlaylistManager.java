/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time, and
 * shares the result through the static currentPlaylist. Each step writes a PlaylistStatus name to
 * private SharedPreferences, so other components can poll it through getStoredStatus and the is...
 * helpers. Outcomes go out as broadcasts carrying filename, status or playlist id extras. A CANCEL
 * intent is handled in onStartCommand before it is queued, so it can reach a load or expansion
 * already running. EXPAND works on a playlist set earlier by LOAD or setCurrentPlaylist, and can
 * be followed by a save.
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

public class Audio159806_PlaylistManager extends IntentService {

	/**
	 * Holds only the "STATUS" string, so the stored status outlives each service instance and
	 * static helpers can read it through any ContextWrapper.
	 */
	private static final String PREFS_NAME = "com.meldetec.suarakatakmp3.Audio159806.PlaylistManager";

	/**
	 * Static so the playlist outlives each service instance; it is replaced after a successful
	 * load or expansion and read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last status, used for broadcast extras and in onDestroy; setStatus
	 * keeps it in step with the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio159806_PlaylistManager() {
		super(Audio159806_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() {
		return Audio159806_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns null unless the file opened, was not cancelled or failed, and was fresh; the reason is
	 * left in the stored status.
	 */
	private Playlist loadPlaylist(final String filename, final long stale_threshold) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// A cancelled or failed open leaves the status as the caller set it (LOADING) and
				// returns null.
				if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
					final long age = now - playlistFile.timestamp;
					// A threshold of zero or less disables the age check. Example: with the
					// one-day default of 86,400,000 ms, a file timestamped 90,000,000 ms ago is
					// STALE, and so is a timestamp in the future (negative age).
					if (stale_threshold > 0L && (age < 0L || age > stale_threshold)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStoredStatus(ContextWrapper cw) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// With no stored value the result is UNKNOWN.
		if (prefs != null && prefs.contains("STATUS")) {
			storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return storedStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio159806_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent response = new Intent();
				response.setAction("com.meldetec.suarakatakmp3.Audio159806.PlaylistManager.broadcast.PLAYLIST_SAVED");
				response.addCategory(Intent.CATEGORY_DEFAULT);
				response.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(response);
				// Returning here keeps the error path below for the rejected-input and IOException
				// cases only.
				return;
			}
			catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				// commit writes synchronously, so a getStoredStatus call made right after this
				// returns sees the new value.
				prefsEdit.putString("STATUS", status.name()).commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent error = new Intent();
		error.setAction("com.meldetec.suarakatakmp3.Audio159806.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so each caller sets the status before broadcasting; filename
		// and id extras are added only when non-null.
		error.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			error.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			error.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(error);
	}

	/**
	 * These helpers read the stored status rather than the field, so they work without a reference
	 * to the service instance.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return getStoredStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is mid-load or mid-save is marked cancelled, except while the status is
		// SAVING.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
			playlistFile.state = Playlist.PlaylistLoader.StopMode.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isStarted()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.meldetec.suarakatakmp3.Audio159806.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME");
				// The maximum age defaults to one day when the intent omits it.
				final long stale_threshold = intent.getLongExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, stale_threshold);
					// Cancellation can come from the flag, from the loader, or from an expander
					// left from an earlier EXPAND in this instance.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent response = new Intent();
								response.setAction("com.meldetec.suarakatakmp3.Audio159806.PlaylistManager.broadcast.PLAYLIST_LOADED");
								response.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								response.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(response);
							}
						} else {
							// The status extra tells receivers why: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the open failed or was cancelled.
							final Intent response = new Intent();
							response.setAction("com.meldetec.suarakatakmp3.Audio159806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							response.addCategory(Intent.CATEGORY_DEFAULT);
							response.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.STATUS", status.name());
							response.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(response);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.meldetec.suarakatakmp3.Audio159806.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Missing resource ids default to 0.
					final int files_res_id = intent.getIntExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.getIntExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descs_res_id = intent.getIntExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_res_id = intent.getIntExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save_after = (!"".equals(filename)) && intent.getBooleanExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// Reported once here; nothing was expanded to check below.
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander is built from the current playlist's id and title and
							// its copied metadata. It then expands the four parallel resource
							// arrays into a new playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(files_res_id);
								final String[] titles = res.getStringArray(titles_res_id);
								final String[] descs = res.getStringArray(descs_res_id);
								final String[] trackTypes = res.getStringArray(track_types_res_id);
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								expandedPlaylist = expander
										.expand(files, titles, descs, trackTypes)
										.build();
							}
						}
					}
					// The expander's own flag catches a cancel that arrived while expand was
					// running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								final Intent response = new Intent();
								response.setAction("com.meldetec.suarakatakmp3.Audio159806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								response.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								response.putExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(response);
							}
							// Runs on this worker thread after the expanded broadcast, moving the
							// status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (save_after)
								savePlaylist(expandedPlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.meldetec.suarakatakmp3.Audio159806.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.meldetec.suarakatakmp3.PlaylistManager.extra.FILENAME"));
			} else if ("com.meldetec.suarakatakmp3.Audio159806.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so it can reach a loader or
		// expander that the worker is busy running. The CANCEL intent is still passed to super,
		// and onHandleIntent ignores it.
		if (intent != null && "com.meldetec.suarakatakmp3.Audio159806.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.StopMode.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
