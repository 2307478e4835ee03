package com.meldetec.suarakatakmp3;

/**
 * Forwards metadata results for one track to the activity (Audio159806 or Audio159807).
 */
final class TrackLoadCallback extends MetadataReceiver {

	private final Audio159806 audio;
	private final AudioItem item;
	final Audio159807 hostActivity;

	TrackLoadCallback(Audio159806 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
		this.hostActivity = null;
	}

	TrackLoadCallback(final Audio159807 hostActivity, final AudioItem item) {
		this.audio = null;
		this.hostActivity = hostActivity;
		this.item = item;
	}
	
	@Override
	public final void onPostExecute(LoadResult loadResult) {
		if (audio != null) {
			audio.showTrackInfo(item, loadResult);
		} else {
			hostActivity.showTrackInfo(item, loadResult);
		}
	}
	
	@Override
	public final void onLoadError(String url, int resultCode) {
		// A bad answer or an unreadable page records the url as lastBadHtml; other codes are ignored.
		switch (resultCode) {
			case MetadataTask.ERROR_BAD_ANSWER:
			case MetadataTask.ERROR_UNREADABLE: {
				if (audio != null) {
					audio.lastBadHtml = url;
				} else {
					hostActivity.lastBadHtml = url;
				}
				break;
			}
		}
	}
}
