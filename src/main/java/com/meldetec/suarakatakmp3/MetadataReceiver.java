package com.meldetec.suarakatakmp3;

/**
 * Receives a {@link MetadataTask}'s result on the main thread. A failed fetch first reports the
 * URL and its code to {@link #onLoadError} (-1 page not readable, -2 network error, -3 bad
 * answer), then delivers null.
 */
public abstract class MetadataReceiver {
    public abstract void onPostExecute(LoadResult result);

    /**
     * Empty by default. onPostExecute still follows with null whether or not this is overridden.
     */
    public void onLoadError(String url, int resultCode) {
    }
}
