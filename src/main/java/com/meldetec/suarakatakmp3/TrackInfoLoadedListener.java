package com.meldetec.suarakatakmp3;

/**
 * Fills the track info fields once loading finishes and shows the info dialog.
 */
final class TrackInfoLoadedListener implements TrackInfoCallback {

	private final Audio159806 audio;
	private final AudioItem item;
	
	TrackInfoLoadedListener(Audio159806 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		
		// Closes progress dialog 3 before dialog 2 is shown.
		audio.removeDialog(3);
		audio.hideProgressIndicator();
			
		audio.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear  = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum  = "";
			audio.trackInfoYear   = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.updateTrackInfoText();
		
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoFields();
		audio.showDialog(2);
	}
}
