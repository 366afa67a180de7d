/*
 * Runnable that shows dialog 2 for one item without looked-up details. It removes dialog 3 and
 * sets the title and description from the item, leaving every other field empty.
 */
package com.garbevik.thecranberries;

// our Runnable implementation

final class Audio232875_ShowItemInfo implements Runnable {

	final Audio232875 audio;
	
	final AudioItem item;

	Audio232875_ShowItemInfo(Audio232875 audio, AudioItem item) {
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
		// Set before showDialog(2), so the flag is already true when the dialog opens.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
