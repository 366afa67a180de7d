package com.garbevik.thecranberries;

import android.widget.Toast;

final class Audio232872$19 implements Runnable {
  final Audio232872 this$0;

  Audio232872$19(Audio232872 audio232872) {
    this.this$0 = audio232872;
  }

  @Override
  public final void run() {
    // Dismisses dialog 3.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
