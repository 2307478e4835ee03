package com.meldetec.suarakatakmp3;

/**
 * Fills the screen's track info fields from a file's tags and opens the info dialog.
 */
final class Audio159805_TrackInfoListener extends AudioInfoReceiver {

	final Audio159805 outer;
	final AudioItem item;

	Audio159805_TrackInfoListener(Audio159805 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * The loading dialog is dismissed and the request stopped before the track info dialog is shown.
	 */
	@Override
	protected final void onPostExecute(Integer result, String artist, String album, String year, String description) {
		outer.removeDialog(Audio159805.DIALOG_TRACK_LOAD);
		outer.hideRefreshSpinner();
		outer.trackInfoTitle = item.title;
		// Tags are used only with RESULT_OK; any error code blanks them, so no values of an
		// earlier track are shown.
		if (result == RESULT_OK) {
			outer.trackInfoArtist = artist;
			outer.trackInfoAlbum = album;
			outer.trackInfoYear = year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// A file has no stream status, so this field is always blank here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Called after every field is assigned, so the dialog opens at the top of the new text.
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.endTrackInfoLookup();
		outer.showDialog(Audio159805.DIALOG_TRACK_INFO);
	}
}
