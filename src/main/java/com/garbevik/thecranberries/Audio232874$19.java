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
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio232874 outer;
}
