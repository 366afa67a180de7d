package com.garbevik.thecranberries;

import android.widget.Toast;

// Reports that the track info could not be retrieved
final class Audio232873_ReportNoTrackInfo implements Runnable {
	final Audio232873 audio;
	Audio232873_ReportNoTrackInfo(Audio232873 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		// The waiting dialog is removed before the toast so it does not stay open after the
		// failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
