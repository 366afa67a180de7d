package com.garbevik.thecranberries;

// our MetadataFetchTask.Listener implementation

final class Audio232875$16 implements MetadataFetchTask.Listener {

	final Audio232875 audio;
	
	final AudioItem item;

	Audio232875$16(Audio232875 audio, AudioItem audioitem) {
		this.audio = audio;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfoReady(ResolvedTrack info) {
		audio.showTrackInfo(item, info);
	}

	/**
	 * Only error types -3 and -1 are kept in lastBadHtml. All other types are dropped.
	 */
	@Override
	public final void onError(String error, int error_type) {		
		switch (error_type) {
		case -3:
		case -1: {
			audio.lastBadHtml = error;
			break;
			}
		}
	}
}
