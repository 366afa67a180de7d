package com.garbevik.thecranberries;

// our MetadataFetchTask.Listener implementation

final class Audio232875_ShoutcastListener implements MetadataFetchTask.Listener {

	final Audio232875 audio;
	
	final AudioItem item;

	Audio232875_ShoutcastListener(Audio232875 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(ResolvedTrack info) {
		audio.showTrackInfo(item, info);
	}

	/**
	 * Only error codes -3 and -1 keep the html in lastBadHtml. All other codes are dropped.
	 */
	@Override
	public final void onError(String html, int code) {		
		switch (code) {
		case -3:
		case -1: {
			audio.lastBadHtml = html;
			break;
			}
		}
	}
}
