package com.meldetec.suarakatakmp3;

/**
 * Callback for a stream-status load on one item; results are handed back to the outer object.
 */
final class Audio159805_TrackLoadCallback extends MetadataReceiver {

	final Audio159805 outer;
	final AudioItem item;

	Audio159805_TrackLoadCallback(Audio159805 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onPostExecute(LoadResult result) {
		// The item goes along with the result, so the screen knows which track the status belongs
		// to.
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onLoadError(String url, int errorCode) {
		// a bad answer or an unreadable page records the URL, so it is not fetched again
		switch(errorCode) {
			case MetadataTask.ERROR_BAD_ANSWER:
			case MetadataTask.ERROR_UNREADABLE:
				outer.lastBadHtml = url;
				break;
		}
	}
}
