package com.meldetec.suarakatakmp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: an asset under the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, written in the screens' track-type arrays as "asset", "remote",
	 * "stream" or "list" (an expandable entry: a bundled or remote M3U list of tracks).
	 */
	public enum TrackType {
		ASSET, REMOTE, STREAM, LIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * A blank or unknown name is inferred from the uri: http(s) is remote, else an asset.
		 */
		static TrackType parse(String name, String uri) {
			// An example: " stream " gives STREAM. Locale.US keeps upper-casing the same on every
			// device locale, so "list" always gives LIST.
			if (name != null && name.trim().length() > 0) {
				try {
					return valueOf(name.trim().toUpperCase(Locale.US));
				} catch (IllegalArgumentException e) {
					// inferred below
				}
			}
			return isUrl(uri) ? REMOTE : ASSET;
		}
	}

	public String uri;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type is stored as ASSET, so type is never null after construction.
		this.type = (type != null) ? type : TrackType.ASSET;
	}

	/** Where a bundled file lies in the assets: under the playlist's folder when it has one. */
	static String assetPath(String folder, String name) {
		// An example: ("songs", "a.mp3") gives "songs/a.mp3", and a null or empty folder gives
		// "a.mp3".
		return (folder == null || folder.isEmpty()) ? name : folder + "/" + name;
	}

	static boolean isUrl(String uri) {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A placeholder that matches no track. */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, TrackType.ASSET);
	}

	public boolean isAsset() {
		// An asset without a uri is not treated as an asset.
		return type == TrackType.ASSET && uri != null;
	}

	public boolean isDownloadable() {
		// Assets and lists are never downloadable, nor is a remote item without an http(s) uri.
		return (type == TrackType.REMOTE || type == TrackType.STREAM) && isUrl(uri);
	}

	/** Only a remote URL goes into shared text, never a local asset name. */
	public boolean hasShareableUri() {
		return isUrl(uri);
	}

	public boolean isSameTrack(AudioItem other) {
		// A null uri never matches, not even another null. Artist, album and year are not
		// compared; titles are compared null-safely.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type
				&& TextUtils.equals(title, other.title);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match the reads in createFromParcel.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so uri, title, description and type are read
			// in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
