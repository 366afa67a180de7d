/*
 * Runnable that ends a failed track-info lookup. It closes dialog 3 and shows the
 * unable-to-get-track-info text as a long toast.
 */
package com.garbevik.thecranberries;

import android.widget.Toast;

final class Audio232872_ReportNoTrackInfo implements Runnable {
  final Audio232872 audio;

  Audio232872_ReportNoTrackInfo(Audio232872 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // Dismisses dialog 3.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
