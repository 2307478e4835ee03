package com.meldetec.suarakatakmp3;

/**
 * Fills the host's track fields from the loaded info and opens the track-info dialog after closing the getting-track-info dialog.
 */
final class TrackInfoReceiver extends AudioInfoReceiver {
	final Audio159807 hostActivity;
	final AudioItem item;

	TrackInfoReceiver(final Audio159807 hostActivity, final AudioItem item) {
		this.hostActivity = hostActivity;
		this.item = item;
	}

	@Override
	protected final void onPostExecute(Integer result, String artist, String album, String year, String description) {
		hostActivity.removeDialog(Audio159807.DIALOG_GETTING_TRACK_INFO);
		hostActivity.hideProgress();
		hostActivity.trackInfoTitle = item.title;
		// A failed read shows the item with blank artist, album and year instead of failing.
		if (result.intValue() == RESULT_OK) {
			hostActivity.trackInfoArtist = artist;
			hostActivity.trackInfoAlbum = album;
			hostActivity.trackInfoYear = year;
		} else {
			hostActivity.trackInfoArtist = "";
			hostActivity.trackInfoAlbum = "";
			hostActivity.trackInfoYear = "";
		}
		hostActivity.trackInfoShoutcast = "";
		hostActivity.trackInfoDescription = item.description;
		// The scroll is reset before the track-info dialog opens, so the new item shows from the top.
		hostActivity.resetTrackInfoScroll();
		hostActivity.showingTrackInfo = true;
		hostActivity.endTrackInfoLookup();
		hostActivity.showDialog(Audio159807.DIALOG_TRACK_INFO);
	}
}
