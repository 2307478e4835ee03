package com.meldetec.suarakatakmp3;

import android.widget.Toast;

final class Audio159805_TrackInfoError implements Runnable {

	final Audio159805 outer;

	Audio159805_TrackInfoError(Audio159805 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast instead of the info dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
