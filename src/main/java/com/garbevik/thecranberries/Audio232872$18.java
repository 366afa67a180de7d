package com.garbevik.thecranberries;

/**
 * Shows track info using only the item's title and description.
 */
final class Audio232872$18 implements Runnable {
  final Audio232872 this$0;
  final AudioItem item;

  Audio232872$18(Audio232872 audio232872, AudioItem audioitem) {
    this.this$0 = audio232872;
    this.item = audioitem;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before dialog 2 is opened, with artist, album, year and shoutcast left
    // blank.
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
