package com.meldetec.suarakatakmp3;

import android.widget.Toast;

/**
 * Reports on the Audio159805 screen that the track info could not be read.
 */
final class Audio159805_TrackInfoError implements Runnable {

	final Audio159805 outer;

	Audio159805_TrackInfoError(Audio159805 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dismisses the loading dialog and shows a long toast instead of the info dialog.
		outer.removeDialog(Audio159805.DIALOG_TRACK_LOAD);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
