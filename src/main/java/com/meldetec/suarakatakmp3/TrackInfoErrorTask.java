package com.meldetec.suarakatakmp3;

import android.widget.Toast;

/**
 * Closes the getting-track-info progress dialog and tells the user track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {

	private final Audio159806 audio;

	TrackInfoErrorTask(Audio159806 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio159806.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
