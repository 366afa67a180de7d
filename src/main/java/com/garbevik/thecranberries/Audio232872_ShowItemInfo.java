/*
 * Runnable that shows dialog 2 for an item using only the item's own title and description. It
 * first removes dialog 3, resets the screen's track info state and calls prepareTrackInfoDialog.
 * It then blanks the artist, album, year and Shoutcast fields before setting the showing flag.
 */
package com.garbevik.thecranberries;

final class Audio232872_ShowItemInfo implements Runnable {
  final Audio232872 audio;
  final AudioItem item;

  Audio232872_ShowItemInfo(Audio232872 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
