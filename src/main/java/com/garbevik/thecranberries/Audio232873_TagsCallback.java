/*
 * Tag lookup callback that removes dialog 3 and resets the screen's lookup state before writing
 * any field. Title and description always come from the item. Artist, album and year come from
 * results, or become empty strings when results is null, so values from an earlier track never
 * linger.
 */
package com.garbevik.thecranberries;

// Shows the track info dialog once the lookup has finished
final class Audio232873_TagsCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio232873 audio;
	Audio232873_TagsCallback(Audio232873 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo results) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (results != null) {
			audio.trackInfoArtist = results.artist;
			audio.trackInfoAlbum = results.album;
			audio.trackInfoYear = results.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoDialog();
		audio.showDialog(2);
	}
}
