/*
 * Runnable that removes dialog 3, resets the screen's lookup state and calls
 * refreshTrackInfoDialog. Only then does it fill the fields: title and description come from the
 * item, and artist, album, year and Shoutcast are blanked before dialog 2 is shown.
 */
package com.garbevik.thecranberries;

// Shows the track info dialog without looked-up details
final class Audio232873_ShowItemInfo implements Runnable {
	final AudioItem item;
	final Audio232873 audio;
	Audio232873_ShowItemInfo(Audio232873 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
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
		audio.showDialog(2);
	}
}
