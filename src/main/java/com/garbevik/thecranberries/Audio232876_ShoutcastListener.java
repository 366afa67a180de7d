/*
 * Passes the results of a metadata fetch for one item to the Audio232876 instance; ready info is
 * shown together with that item, while errors only record the returned HTML.
 */
package com.garbevik.thecranberries;

final class Audio232876_ShoutcastListener implements MetadataFetchTask.Listener {

	final Audio232876 audio;
	final AudioItem item;
	
	Audio232876_ShoutcastListener(Audio232876 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfoReady(ResolvedTrack info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public void onError(String html, int code) {
		// Only codes -3 and -1 store the HTML; any other code keeps the previous lastBadHtml.
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
}
