package com.meldetec.suarakatakmp3;

import android.widget.Toast;

/**
 * Closes progress dialog 3 and tells the user track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {

	private final Audio159806 audio;

	TrackInfoErrorTask(Audio159806 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
