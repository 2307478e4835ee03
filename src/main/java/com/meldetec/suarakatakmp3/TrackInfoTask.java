package com.meldetec.suarakatakmp3;

import android.os.AsyncTask;

/**
 * A track-info fetch behind the screens' progress dialog: live-stream status
 * ({@link MetadataTask}) or a file's tags ({@link AssetInfoTask}, {@link RemoteInfoTask}). A
 * cancelled task calls nothing back.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
