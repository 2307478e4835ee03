package com.meldetec.suarakatakmp3;

/**
 * Receives a file's tags from {@link AssetInfoTask} or {@link RemoteInfoTask} on the main thread,
 * with a RESULT_* code; a tag the file lacks is null. The retriever reads no description, so it
 * is null and the item's own text is shown.
 */
public abstract class AudioInfoReceiver {
    /**
     * Only RESULT_OK carries tags that the screens use; the other codes say why the file could not
     * be read.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_DURATION_NULL = 1;
    public static final int RESULT_EXTRACTOR_NULL = 2;
    public static final int RESULT_IO_ERROR = 3;
    public static final int RESULT_MEDIA_ERROR = 4;

    protected abstract void onPostExecute(Integer result, String artist, String album, String year, String description);

    final void deliver(TrackInfo info) {
        // The description is always null from here; the screens show the item's own description.
        onPostExecute(info.result, info.artist, info.album, info.year, null);
    }
}
