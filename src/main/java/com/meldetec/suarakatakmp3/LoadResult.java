package com.meldetec.suarakatakmp3;

/**
 * A live stream's status, as its status page gives it: stream title, bitrate, listeners and
 * whether the stream is online (streamStatus != 0).
 */
public class LoadResult {
    /**
     * One shared instance, so "nothing fetched" is tested by identity. Its int fields are public,
     * and writing them would change every caller's empty result.
     */
    private static final LoadResult EMPTY = new LoadResult("");

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String songTitle;

    LoadResult(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The one result that holds nothing fetched; compared with ==. */
    public static LoadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
