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
	public final void onInfoFetched(ShoutcastInfo info) {
		Audio232875.access$3100(audio, item, info);
	}

	/**
	 * Only error types -3 and -1 are kept in metadataError. All other types are dropped.
	 */
	@Override
	public final void onError(String error, int error_type) {		
		switch (error_type) {
		case -3:
		case -1: {
			audio.metadataError = error;
			break;
			}
		}
	}
}
