/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.garbevik.thecranberries;

import android.widget.Toast;

// our Runnable implementation

final class Audio232875_ReportNoTrackInfo implements Runnable {

	final Audio232875 audio;

	Audio232875_ReportNoTrackInfo(Audio232875 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
