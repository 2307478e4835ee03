package com.meldetec.suarakatakmp3;

import android.widget.Toast;

/**
 * Closes the getting-track-info dialog and shows a long toast when track info cannot be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio159807 hostActivity;

	TrackInfoErrorRunnable(final Audio159807 hostActivity) {
		this.hostActivity = hostActivity;
	}

	@Override
	public final void run() {
		hostActivity.removeDialog(Audio159807.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(hostActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
