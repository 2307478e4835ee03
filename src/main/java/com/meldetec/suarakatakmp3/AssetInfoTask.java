/*
 * Reads the metadata of one bundled asset with a MediaMetadataRetriever and hands the resulting
 * TrackInfo to the receiver in onPostExecute.
 */
package com.meldetec.suarakatakmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final AudioInfoReceiver receiver;

    AssetInfoTask(AudioInfoReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only files[0] is read; the descriptor is closed in finally whether setDataSource
        // succeeded or threw, and a failure to close it is ignored.
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
        } catch (RuntimeException e) {
            return TrackInfo.unreadable(retriever);
        } finally {
            try {
                files[0].close();
            } catch (java.io.IOException ignored) {
            }
        }
        return TrackInfo.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        receiver.deliver(info);
    }
}
