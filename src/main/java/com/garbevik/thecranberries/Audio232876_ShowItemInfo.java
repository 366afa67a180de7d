package com.garbevik.thecranberries;

final class Audio232876_ShowItemInfo implements Runnable {

	final Audio232876 audio;
	final AudioItem item;
	
	Audio232876_ShowItemInfo(Audio232876 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		// Same outcome as a null TrackInfo in Audio232876_TagsCallback: only the item's own title and
		// description are kept.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// Unlike Audio232876_TagsCallback, the dialog is refreshed before the fields are assigned.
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
