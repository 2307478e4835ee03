package com.meldetec.suarakatakmp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio159807 hostActivity;

	TrackInfoErrorRunnable(final Audio159807 hostActivity) {
		this.hostActivity = hostActivity;
	}

	@Override
	public final void run() {
		hostActivity.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(hostActivity, R.string.unable_to_get_track_info, 1).show();
	}
}
