/*
 * Used when no track info lookup result is available: it closes the progress UI, ends the lookup,
 * and shows the track info dialog with only the item's own title and description, leaving every
 * other field blank.
 */
package com.meldetec.suarakatakmp3;

final class TrackInfoFallbackTask implements Runnable {

	private final Audio159806 audio;
	private final AudioItem item;

	TrackInfoFallbackTask(Audio159806 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio159806.GETTING_TRACK_INFO_DIALOG);
		audio.hideProgressIndicator();
		audio.endTrackInfoLookup();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum  = "";
		audio.trackInfoYear   = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.resetTrackInfoScroll();
		
		audio.showingTrackInfo = true;
		audio.showDialog(Audio159806.TRACK_INFO_DIALOG);
	}
}
