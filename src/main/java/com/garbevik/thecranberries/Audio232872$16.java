package com.garbevik.thecranberries;

/**
 * Receives the result of resolving one item for the track-info display.
 */
final class Audio232872$16 implements MetadataFetchTask.Listener {
  final Audio232872 this$0;
  final AudioItem item;

  Audio232872$16(Audio232872 audio232872, AudioItem audioitem) {
    this.this$0 = audio232872;
    this.item = audioitem;
  }

  @Override
  public final void onTrackInfoReady(ResolvedTrack track) {
    this.this$0.showTrackInfo(this.item, track);
  }

  @Override
  public final void onError(String msg, int error) {
    switch (error) {
    // Only codes -3 and -1 keep the message; other codes are ignored.
    case -3:
    case -1:
      this.this$0.lastBadHtml = msg;
      return;
    }
  }
}
