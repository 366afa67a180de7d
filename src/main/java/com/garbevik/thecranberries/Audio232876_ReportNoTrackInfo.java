/*
 * Runnable that closes dialog 3 on the given Audio232876, which also serves as the toast's
 * context, and then shows a long toast saying the track info could not be fetched.
 */
package com.garbevik.thecranberries;

import android.widget.Toast;

final class Audio232876_ReportNoTrackInfo implements Runnable {

	final Audio232876 audio;

	Audio232876_ReportNoTrackInfo(Audio232876 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
