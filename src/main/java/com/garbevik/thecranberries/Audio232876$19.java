package com.garbevik.thecranberries;

import android.widget.Toast;

final class Audio232876$19 implements Runnable {

	final Audio232876 this$0;

	Audio232876$19(Audio232876 audio232876) {
		this$0 = audio232876;
	}

	@Override
	public void run() {
		// Dialog 3 is removed before the toast, so it does not stay open after a failure.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
