package com.meldetec.suarakatakmp3;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags as the platform's metadata retriever reads them, with the result code of the
 * reading ({@link AudioInfoReceiver}'s RESULT_*).
 */
public class TrackInfo {
    /**
     * Artist, album and year stay null unless result is RESULT_OK, and each can still be null when
     * its tag is absent.
     */
    public int result;
    public String artist;
    public String album;
    public String year;

    TrackInfo(int result) {
        this.result = result;
    }

    /** Reads the tags of the retriever's data source; the retriever is released. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        try {
            // Checked before duration, so a source with neither reports EXTRACTOR_NULL.
            if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) == null)
                return new TrackInfo(AudioInfoReceiver.RESULT_EXTRACTOR_NULL);
            if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) == null)
                return new TrackInfo(AudioInfoReceiver.RESULT_DURATION_NULL);
            TrackInfo info = new TrackInfo(AudioInfoReceiver.RESULT_OK);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            return new TrackInfo(AudioInfoReceiver.RESULT_MEDIA_ERROR);
        } finally {
            release(retriever);
        }
    }

    /** The result of a data source the retriever could not open; the retriever is released. */
    static TrackInfo unreadable(MediaMetadataRetriever retriever) {
        release(retriever);
        return new TrackInfo(AudioInfoReceiver.RESULT_IO_ERROR);
    }

    private static void release(MediaMetadataRetriever retriever) {
        // A failing release is ignored, as the result is already decided.
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
