/*
 * Only the first URL is used, set as the retriever's data source with an empty header map; if that
 * throws, TrackInfo.unreadable gives the I/O-error result, otherwise TrackInfo.read extracts the
 * tags, and onPostExecute hands either result to the receiver on the main thread.
 */
package com.meldetec.suarakatakmp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file over HTTP.
 */
class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final AudioInfoReceiver receiver;

    RemoteInfoTask(AudioInfoReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            return TrackInfo.unreadable(retriever);
        }
        return TrackInfo.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        receiver.deliver(info);
    }
}
