/*
 * Removes dialog 3 of an Audio232869 screen and shows the unable_to_get_track_info text as a long
 * toast.
 */
package com.garbevik.thecranberries;

import android.widget.Toast;

final class Audio232869_ReportNoTrackInfo
implements Runnable
{
final Audio232869 audio;

Audio232869_ReportNoTrackInfo(Audio232869 audio) {
this.audio = audio;
}

@Override
public void run() {
audio.removeDialog( 3 );
Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
}
}
