package com.garbevik.thecranberries;

final class Audio232876$18 implements Runnable {

	final Audio232876 this$0;
	final AudioItem val$item;
	
	Audio232876$18(Audio232876 audio232876, AudioItem audioitem) {
		this$0 = audio232876;
		val$item = audioitem;
	}

	@Override
	public void run() {
		// Same outcome as a null TrackInfo in Audio232876$17: only the item's own title and
		// description are kept.
		this$0.removeDialog(3);
		this$0.stopRefreshAnimation();
		// Unlike Audio232876$17, the playlist view refreshes before the fields are assigned.
		this$0.refreshPlaylistView();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
