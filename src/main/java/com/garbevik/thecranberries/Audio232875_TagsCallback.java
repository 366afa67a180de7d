/*
 * Receives the tag lookup result for one item and moves the activity from dialog 3 to dialog 2.
 * Title and description come from the item. Artist, album and year come from the result, or are
 * blanked when it is null.
 */
package com.garbevik.thecranberries;

// our TrackInfoCallback implementation

final class Audio232875_TagsCallback implements TrackInfoCallback {

	final Audio232875 audio;
	
	final AudioItem item;

	Audio232875_TagsCallback(Audio232875 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared, because this callback never fills the Shoutcast section.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoDialog();
		audio.showDialog(2);
	}
}
