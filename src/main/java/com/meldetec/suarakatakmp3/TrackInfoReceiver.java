package com.meldetec.suarakatakmp3;

/**
 * Fills the host's track fields from the loaded info and opens dialog 2 after closing dialog 3.
 */
final class TrackInfoReceiver implements TrackInfoCallback {
	final Audio159807 hostActivity;
	final AudioItem item;

	TrackInfoReceiver(final Audio159807 hostActivity, final AudioItem item) {
		this.hostActivity = hostActivity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		hostActivity.removeDialog(3);
		hostActivity.hideProgress();
		hostActivity.trackInfoTitle = item.title;
		// A null result shows the item with blank artist, album and year instead of failing.
		if (trackInfo != null) {
			hostActivity.trackInfoArtist = trackInfo.artist;
			hostActivity.trackInfoAlbum = trackInfo.album;
			hostActivity.trackInfoYear = trackInfo.year;
		} else {
			hostActivity.trackInfoArtist = "";
			hostActivity.trackInfoAlbum = "";
			hostActivity.trackInfoYear = "";
		}
		hostActivity.trackInfoShoutcast = "";
		hostActivity.trackInfoDescription = item.description;
		// The views are updated before dialog 2 opens, so the dialog shows the new values.
		hostActivity.updateTrackViews();
		hostActivity.showingTrackInfo = true;
		hostActivity.resetProgress();
		hostActivity.showDialog(2);
	}
}
