package com.garbevik.thecranberries;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast.
 */
final class Audio232871_ReportNoTrackInfo implements Runnable
{
    final Audio232871 audio;

    Audio232871_ReportNoTrackInfo(final Audio232871 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
