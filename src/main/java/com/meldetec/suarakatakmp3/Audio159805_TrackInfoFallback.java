/*
 * Shows the track-info dialog from the item's own title and description, with artist, album, year
 * and stream fields blank, after closing the loading dialog, hiding the spinner and ending the
 * lookup.
 */
package com.meldetec.suarakatakmp3;

final class Audio159805_TrackInfoFallback implements Runnable {

	final Audio159805 outer;
	final AudioItem item;

	Audio159805_TrackInfoFallback(Audio159805 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio159805.DIALOG_TRACK_LOAD);
		outer.hideRefreshSpinner();
		outer.endTrackInfoLookup();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio159805.DIALOG_TRACK_INFO);
	}
}
