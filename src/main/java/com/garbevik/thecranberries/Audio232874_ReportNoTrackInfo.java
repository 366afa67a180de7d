/*
 * Runnable that closes dialog 3 and shows the unable-to-get-track-info text in a long toast.
 */
package com.garbevik.thecranberries;

import android.widget.Toast;

final class Audio232874_ReportNoTrackInfo implements Runnable
{
    Audio232874_ReportNoTrackInfo(Audio232874 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio232874 audio;
}
