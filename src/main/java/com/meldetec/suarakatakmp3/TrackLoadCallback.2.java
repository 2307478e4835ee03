package com.meldetec.suarakatakmp3;

/**
 * Handles a track request: shows the result on success and keeps the URL for some failures.
 */
final class TrackLoadCallback implements AudioRequestTask.LoadCallback {
	final Audio159807 hostActivity;
	final AudioItem item;

	TrackLoadCallback(final Audio159807 hostActivity, final AudioItem item) {
		this.hostActivity = hostActivity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadResult response) {
		hostActivity.showTrackInfo(item, response);
	}

	@Override
	public final void onFailed(final String url, final int errNo) {
		switch (errNo) {
		// Only error codes -3 and -1 record the failing URL; all other codes are ignored.
		case -3:
		case -1:
			hostActivity.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
