package com.meldetec.suarakatakmp3;

final class Audio159805$17 implements TrackInfoCallback {

	final Audio159805 outer;
	final AudioItem item;

	Audio159805$17(Audio159805 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Dialog 3 is dismissed and the request stopped before dialog 2 with the track info is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.stopRequestTask();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Called after every field is assigned, since the combined string is built from them.
		outer.initTrackInfoString();
		outer.showingTrackInfo = true;
		outer.hideHtml();
		outer.showDialog(2);
	}
}
