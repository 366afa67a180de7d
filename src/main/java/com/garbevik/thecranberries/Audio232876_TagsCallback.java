/*
 * Fills the activity's track info fields from a TrackInfo result and opens dialog 2, after closing
 * dialog 3. The title and description always come from the item, and artist, album and year come
 * from the result.
 */
package com.garbevik.thecranberries;

final class Audio232876_TagsCallback implements TrackInfoCallback {

	final Audio232876 audio;
	final AudioItem item;

	Audio232876_TagsCallback(Audio232876 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// The dialog is refreshed only once every field is set and showingTrackInfo is true.
		audio.refreshTrackInfoDialog();
		audio.showDialog(2);
	}
}
