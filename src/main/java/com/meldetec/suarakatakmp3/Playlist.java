package com.meldetec.suarakatakmp3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor, a play order and the modes it is played with. Built by a
 * {@link PlaylistExpander} from a screen's arrays, or read back from its playlist file by a
 * {@link PlaylistLoader}.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL: the user asked for the move; AUTOMATIC: the track ended. */
	public enum PlaylistSource { MANUAL, AUTOMATIC }

	public enum PlaylistTrigger { AUTOMATIC }

	public String id;
	public String title;
	/** Asset folder of the bundled tracks: the id's part before the last '/'. */
	public String folder;
	public String ownerClassName;
	public PlaylistTrigger trigger;
	public String creator;
	public String info;
	public String annotation;
	public String image;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** When the tracks were expanded (ms); the age stamp the playlist file keeps. */
	long timestamp;

	/**
	 * order holds track indices in play order; after each add it is the identity 0..size-1.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int[] order = new int[0];
	private int currentIndex = -1;

	/**
	 * Every add rebuilds order as the identity, which throws away any earlier shuffle, so shuffle
	 * only after the last add. The first add puts the cursor on track 0.
	 */
	void add(AudioItem item) {
		items.add(item);
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		if (currentIndex == -1) {
			currentIndex = 0;
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Any value is taken. For an index outside the list, getCurrentItem and getTrackUri give null.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	/**
	 * The first track for which isSameTrack holds, or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A null uri never matches, so it gives -1.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Position of the current track in the play order (the shuffle order when shuffling). */
	private int position() {
		// In shuffle mode this is -1 when the cursor is not in order (e.g. -1); moveNext then
		// starts at position 0.
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return currentIndex;
		}
		for (int p = 0; p < order.length; p++) {
			if (order[p] == currentIndex) {
				return p;
			}
		}
		return -1;
	}

	private int trackAt(int position) {
		return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
	}

	/**
	 * Moves to the next track of the play order. A track that ends is repeated under ONE_TRACK;
	 * past the last track the list wraps under ALL_TRACKS (and under ONE_TRACK for a manual move).
	 * Returns the new index, or -1 at the end (the cursor then stays).
	 */
	public int moveNext(PlaylistSource source) {
		if (items.isEmpty()) {
			return -1;
		}
		// An ending track replays under ONE_TRACK, but a manual skip still moves on.
		if (source == PlaylistSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		// E.g. with 3 sequential tracks at index 2, next is 3, which is past the end: -1 under
		// OFF, 0 under ALL_TRACKS.
		int next = position() + 1;
		if (next >= items.size()) {
			boolean wrap = repeatMode == RepeatMode.ALL_TRACKS
					|| (repeatMode == RepeatMode.ONE_TRACK && source == PlaylistSource.MANUAL);
			if (!wrap) {
				return -1;
			}
			next = 0;
		}
		currentIndex = trackAt(next);
		return currentIndex;
	}

	/**
	 * Moves to the previous track of the play order; before the first it wraps unless repeat is
	 * OFF. Returns the new index, or -1 at the start (the cursor then stays).
	 */
	public int movePrevious() {
		if (items.isEmpty()) {
			return -1;
		}
		int previous = position() - 1;
		if (previous < 0) {
			// With an invalid cursor this goes to the last track, even under OFF.
			if (repeatMode == RepeatMode.OFF && isValidIndex(currentIndex)) {
				return -1;
			}
			previous = items.size() - 1;
		}
		currentIndex = trackAt(previous);
		return currentIndex;
	}

	/** Makes a new random play order. */
	public void shuffle() {
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			positions.add(i);
		}
		// Indices are shuffled rather than tracks, so order stays a permutation of 0..size-1 and
		// items keep their indices.
		Collections.shuffle(positions);
		for (int i = 0; i < order.length; i++) {
			order[i] = positions.get(i);
		}
	}

	public boolean hasSameOrderAs(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	/** The same logical list: the same id, whatever its content. */
	public boolean matches(Playlist other) {
		// A null id never matches, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** True when an entry of the arrays is an expandable list, so the list goes through the manager. */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(trackFilesResId);
		// Stops at the shorter of the two arrays.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i], files[i]) == AudioItem.TrackType.LIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from four parallel arrays (files, titles, descriptions, track types).
	 * An expandable entry is read (a bundled M3U in the playlist's folder, or an M3U at a URL)
	 * and replaced by the tracks it lists. Without arrays it builds the empty skeleton a screen
	 * hands to its manager.
	 */
	public static class PlaylistExpander {

		/** Bundled lists are read through the application's assets, also by a manager's expander. */
		private static Context appContext;

		public String name;
		public PlaylistTrigger trigger;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClassName;
		public String creator;
		public String info;
		public String annotation;
		public String image;

		private final String title;
		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean done;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
			// Also sets the static context that every expander reads assets through, so one must
			// be created this way before any build reads a bundled list.
			appContext = context.getApplicationContext();
			title = null;
		}

		public PlaylistExpander(String id, String title) {
			this.name = id;
			this.title = title;
		}

		public PlaylistExpander loadResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/**
		 * A missing or short array gives null for that entry instead of throwing.
		 */
		private static String at(String[] values, int i) {
			return (values != null && i < values.length) ? values[i] : null;
		}

		/** Returns the playlist, or null when an expandable entry can't be read or on cancel. */
		public Playlist build() {
			running = true;
			try {
				Playlist playlist = new Playlist();
				playlist.id = name;
				playlist.title = title;
				// E.g. the id "music/rock/list" gives the folder "music/rock". An id without '/',
				// or whose only '/' comes first, gives null.
				playlist.folder = (name != null && name.lastIndexOf('/') > 0) ? name.substring(0, name.lastIndexOf('/')) : null;
				playlist.ownerClassName = ownerClassName;
				playlist.trigger = trigger;
				playlist.creator = creator;
				playlist.info = info;
				playlist.annotation = annotation;
				playlist.image = image;
				if (shuffleMode != null) {
					playlist.shuffleMode = shuffleMode;
				}
				if (repeatMode != null) {
					playlist.repeatMode = repeatMode;
				}
				playlist.timestamp = System.currentTimeMillis();
				for (int i = 0; i < files.length; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i), files[i]);
					if (type == AudioItem.TrackType.LIST) {
						readList(playlist, files[i], at(descriptions, i));
					} else {
						playlist.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
					}
					// Checked after each entry. readList may stop early on cancel, and the partial
					// playlist is then dropped.
					if (cancelled) {
						return null;
					}
				}
				// Done after all adds, since each add resets the order.
				if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
					playlist.shuffle();
				}
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (RuntimeException e) {
				// a disconnect from cancel() can break the connection's own state mid-read
				if (!cancelled) {
					throw e;
				}
				return null;
			} finally {
				running = false;
				// done stays true, so isStarted is false once a build has run.
				done = true;
			}
		}

		/** Reads an M3U list: each uri line is a track, titled by the #EXTINF line before it. */
		private void readList(Playlist playlist, String list, String description) throws IOException {
			InputStream in;
			URL base = null;
			if (AudioItem.isUrl(list)) {
				base = new URL(list);
				if (cancelled) {
					return;
				}
				// Kept in the field so that cancel() can disconnect it from another thread and
				// unblock a read.
				connection = (HttpURLConnection) base.openConnection();
				in = connection.getInputStream();
			} else {
				in = appContext.getAssets().open(AudioItem.assetPath(playlist.folder, list));
			}
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				String trackTitle = null;
				while (!cancelled && (line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// The title is the text after the first comma, e.g. "#EXTINF:180,Song"
						// gives "Song". Without a comma, indexOf gives -1, so the whole line is
						// taken.
						trackTitle = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String uri = (base != null) ? new URL(base, line).toString() : line;
						// A title applies only to the next uri line; without one, the line itself
						// is used as the title.
						playlist.add(new AudioItem(uri, (trackTitle != null) ? trackTitle : line, description,
								AudioItem.TrackType.parse(null, uri)));
						trackTitle = null;
					}
				}
			} catch (IOException e) {
				// A read broken by cancel() is not an error; build then returns null.
				if (!cancelled) {
					throw e;
				}
			} finally {
				in.close();
				connection = null;
			}
		}

		/** Stops a running build from another thread; the build then returns null. */
		public void cancel() {
			cancelled = true;
			HttpURLConnection current = connection;
			if (current != null) {
				current.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Created and not yet building. */
		public boolean isStarted() {
			return !running && !done && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Reads and writes a playlist file (app-private JSON): open then read to load, or save the
	 * playlist given to the constructor.
	 */
	public static class PlaylistLoader {

		public enum StopMode { NONE, CANCELLED }

		/**
		 * Set to CANCELLED from another thread to stop open between 4096-byte reads.
		 */
		public volatile StopMode state = StopMode.NONE;
		/** The playlist's age stamp, set by open. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;
		private boolean failed;
		private volatile boolean loading;
		private volatile boolean saving;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing file throws FileNotFoundException, a malformed one IOException. */
		public void open(Context context, String filename) throws IOException {
			loading = true;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while (!isCancelled() && (n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				// A cancelled open leaves json null, so read then throws.
				if (!isCancelled()) {
					json = new JSONObject(bytes.toString("UTF-8"));
					// timestamp is required; a file without it is treated as malformed.
					timestamp = json.getLong("timestamp");
				}
			} catch (JSONException e) {
				// failed is set only for bad content. A missing file throws without setting it.
				failed = true;
				throw new IOException("malformed playlist file", e);
			} finally {
				in.close();
				loading = false;
			}
		}

		public Playlist read(Context context) throws IOException {
			if (json == null) {
				throw new IOException("no playlist file open");
			}
			try {
				Playlist p = new Playlist();
				p.timestamp = timestamp;
				p.id = json.optString("id", null);
				p.title = json.optString("title", null);
				p.folder = json.optString("folder", null);
				p.ownerClassName = json.optString("owner", null);
				p.creator = json.optString("creator", null);
				p.info = json.optString("info", null);
				p.annotation = json.optString("annotation", null);
				p.image = json.optString("image", null);
				// Fields saved as null are absent from the file, because JSONObject.put with null
				// removes the key, so optString and has see them as missing. shuffleMode,
				// repeatMode, tracks and each track's type are required.
				p.trigger = json.has("trigger") ? PlaylistTrigger.valueOf(json.getString("trigger")) : null;
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
							t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.year = t.optString("year", null);
					p.add(item);
				}
				// Read after the adds, since each add resets the order. The array is optional,
				// extra entries are ignored, and positions it does not cover keep the identity
				// order.
				JSONArray order = json.optJSONArray("order");
				for (int i = 0; order != null && i < order.length() && i < p.order.length; i++) {
					p.order[i] = order.getInt(i);
				}
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("malformed playlist file", e);
			}
		}

		/** Writes the playlist with its expansion time as the age stamp (now if it has none). */
		public void save(Context context, String filename) throws IOException {
			saving = true;
			try {
				JSONObject json = new JSONObject();
				// The expansion time is kept, so a reloaded playlist keeps its original age.
				json.put("timestamp", (playlist.timestamp > 0) ? playlist.timestamp : System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("folder", playlist.folder);
				json.put("owner", playlist.ownerClassName);
				json.put("creator", playlist.creator);
				json.put("info", playlist.info);
				json.put("annotation", playlist.annotation);
				json.put("image", playlist.image);
				json.put("trigger", (playlist.trigger != null) ? playlist.trigger.name() : null);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject t = new JSONObject();
					t.put("uri", item.uri);
					t.put("title", item.title);
					t.put("description", item.description);
					t.put("type", item.type.name());
					t.put("artist", item.artist);
					t.put("album", item.album);
					t.put("year", item.year);
					tracks.put(t);
				}
				json.put("tracks", tracks);
				JSONArray order = new JSONArray();
				for (int position : playlist.order) {
					order.put(position);
				}
				json.put("order", order);
				// MODE_PRIVATE replaces any earlier file of the same name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				saving = false;
			}
		}

		public boolean isCancelled() {
			return state == StopMode.CANCELLED;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isLoading() {
			return loading;
		}

		public boolean isSaving() {
			return saving;
		}
	}
}
