/*
 * Receives the tag lookup result for one item and writes it into the activity's track-info fields.
 * It then switches from dialog 3 to dialog 2. The activity and item are fixed at construction.
 */
package com.garbevik.thecranberries;

final class Audio232872_TagsCallback implements TrackInfoCallback {
  final Audio232872 audio;
  final AudioItem item;

  Audio232872_TagsCallback(Audio232872 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown. Title and description always come from the item.
   */
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so values left from an earlier item do not
    // show.
    if (info != null) {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The Shoutcast section is cleared on every call, since nothing in this callback fills it.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
