package com.garbevik.thecranberries;

final class Audio232872$17 implements TrackInfoCallback {
  final Audio232872 this$0;
  final AudioItem item;

  Audio232872$17(Audio232872 audio232872, AudioItem audioitem) {
    this.this$0 = audio232872;
    this.item = audioitem;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown. Title and description always come from the item.
   */
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.trackInfoTitle = this.item.title;
    if (info != null) {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
