package com.garbevik.thecranberries;

import android.widget.Toast;

final class Audio232874$19 implements Runnable
{
    Audio232874$19(Audio232874 audio232874)
    {
        super();
        this.outer = audio232874;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        // Closes dialog 3. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio232874 outer;
}
