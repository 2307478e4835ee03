/*
 * Ends a track-info lookup for the host activity. It closes the progress and the
 * getting-track-info dialog, fills the host's track fields from the item, and opens the track-info
 * dialog.
 */
package com.meldetec.suarakatakmp3;

/**
 * Shows the track-info dialog with only the item's own title and description, leaving the fetched fields blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio159807 hostActivity;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio159807 hostActivity, final AudioItem item) {
		this.hostActivity = hostActivity;
		this.item = item;
	}

	@Override
	public final void run() {
		hostActivity.removeDialog(Audio159807.DIALOG_GETTING_TRACK_INFO);
		hostActivity.hideProgress();
		hostActivity.endTrackInfoLookup();
		hostActivity.trackInfoTitle = item.title;
		hostActivity.trackInfoArtist = "";
		hostActivity.trackInfoAlbum = "";
		hostActivity.trackInfoYear = "";
		hostActivity.trackInfoShoutcast = "";
		hostActivity.trackInfoDescription = item.description;
		// The scroll is reset before the dialog opens, so the item shows from the top.
		hostActivity.resetTrackInfoScroll();
		hostActivity.showingTrackInfo = true;
		hostActivity.showDialog(Audio159807.DIALOG_TRACK_INFO);
	}
}
