/*
 * Routes one item's metadata fetch result to Audio232872: a ready track goes to showTrackInfo with
 * the stored item, and errors -1 and -3 keep their HTML in lastBadHtml.
 */
package com.garbevik.thecranberries;

final class Audio232872_ShoutcastListener implements MetadataFetchTask.Listener {
  final Audio232872 audio;
  final AudioItem item;

  Audio232872_ShoutcastListener(Audio232872 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReady(ResolvedTrack track) {
    this.audio.showTrackInfo(this.item, track);
  }

  @Override
  public final void onError(String html, int code) {
    // Any other error code falls through without effect.
    switch (code) {
    case -3:
    case -1:
      this.audio.lastBadHtml = html;
      return;
    }
  }
}
