package com.garbevik.thecranberries;

final class Audio232876$16 implements MetadataFetchTask.Listener {

	final Audio232876 this$0;
	final AudioItem val$item;
	
	Audio232876$16(Audio232876 audio232876, AudioItem audioitem) {
		this$0 = audio232876;
		val$item = audioitem;
	}

	@Override
	public void onTrackInfoReady(ResolvedTrack resolvedtrack) {
		this$0.showTrackInfo(val$item, resolvedtrack);
	}

	@Override
	public void onError(String s, int i) {
		// Only codes -3 and -1 keep the text in lastBadHtml; all other codes are ignored.
		switch (i) {
		case -3:
		case -1:
			this$0.lastBadHtml = s;
			break;
		}
	}
}
