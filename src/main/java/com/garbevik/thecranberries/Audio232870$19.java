package com.garbevik.thecranberries;

import android.widget.Toast;

final class Audio232870$19
implements Runnable
{
final Audio232870 this$0;

Audio232870$19(Audio232870 audio) {
this$0 = audio;
}

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
@Override
public void run() {
this$0.removeDialog( 3 );
Toast.makeText( this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
}
}
