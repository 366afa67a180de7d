/*
 * Swaps dialog 3 for dialog 2 on an Audio232869 screen, filling the track-info fields from the
 * item's title and description and blanking artist, album, year and Shoutcast.
 */
package com.garbevik.thecranberries;

final class Audio232869_ShowItemInfo
implements Runnable
{
final Audio232869 audio;
final AudioItem item;

Audio232869_ShowItemInfo(Audio232869 audio, AudioItem item) {
this.audio = audio;
this.item = item;
}

@Override
public void run() {
audio.removeDialog( 3 );
audio.resetTrackInfo();
audio.refreshTrackInfoDialog();

audio.trackInfoTitle = item.title;
audio.trackInfoArtist = "";
audio.trackInfoAlbum = "";
audio.trackInfoYear = "";
audio.trackInfoShoutcast = "";
audio.trackInfoDescription = item.description;

audio.updateTrackInfoViews();

audio.showingTrackInfo = true;
audio.showDialog( 2 );
}
}
