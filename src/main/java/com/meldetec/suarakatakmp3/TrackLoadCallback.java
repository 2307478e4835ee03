package com.meldetec.suarakatakmp3;

/**
 * Forwards metadata results for one track to the activity.
 */
final class TrackLoadCallback extends MetadataReceiver {

	private final Audio159806 audio;
	private final AudioItem item;

	TrackLoadCallback(Audio159806 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}
	
	@Override
	public final void onPostExecute(LoadResult loadResult) {
		audio.showTrackInfo(item, loadResult);
	}
	
	@Override
	public final void onLoadError(String filename, int resultCode) {
		// Codes -3 and -1 record the filename as lastBadHtml; other codes are ignored.
		switch (resultCode) {
			case -3:
			case -1: {
				audio.lastBadHtml = filename;
				break;
			}
		}
	}
}
