/*
 * Takes the result of an audio info lookup for one item, closes the progress UI, and fills the
 * activity's track info fields before showing the track info dialog.
 */
package com.meldetec.suarakatakmp3;

final class TrackInfoLoadedListener extends AudioInfoReceiver {

	private final Audio159806 audio;
	private final AudioItem item;
	
	TrackInfoLoadedListener(Audio159806 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}
	
	@Override
	protected final void onPostExecute(Integer result, String artist, String album, String year, String description) {
		
		// Closes the getting-track-info progress dialog before the track info dialog is shown.
		audio.removeDialog(Audio159806.GETTING_TRACK_INFO_DIALOG);
		audio.hideProgressIndicator();
			
		audio.trackInfoTitle = item.title;
		
		// Lookup values are used only for RESULT_OK; any other result blanks artist, album and
		// year, while title and description always come from the item.
		if (result.intValue() == RESULT_OK) {
			audio.trackInfoArtist = artist;
			audio.trackInfoAlbum = album;
			audio.trackInfoYear  = year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum  = "";
			audio.trackInfoYear   = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.resetTrackInfoScroll();
		
		audio.showingTrackInfo = true;
		// The lookup is ended only after every field is set, just before the dialog is shown.
		audio.endTrackInfoLookup();
		audio.showDialog(Audio159806.TRACK_INFO_DIALOG);
	}
}
