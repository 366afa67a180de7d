package com.garbevik.thecranberries;

final class Audio232876$17 implements TrackInfoCallback {

	final Audio232876 this$0;
	final AudioItem val$item;

	Audio232876$17(Audio232876 audio232876, AudioItem audioitem) {
		this$0 = audio232876;
		val$item = audioitem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.stopRefreshAnimation();
		this$0.trackInfoTitle = val$item.title;
		// A null result blanks artist, album and year so values from an earlier track are not
		// shown.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared, whatever the result.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.refreshPlaylistView();
		this$0.showDialog(2);
	}
}
