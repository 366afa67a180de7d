/*
 * Forwards a finished lookup, with the item it was started for, to the screen's showTrackInfo. On
 * failure, codes -1 and -3 store the returned html in lastBadHtml, and every other code is
 * ignored.
 */
package com.garbevik.thecranberries;

// Receives the result of a track metadata lookup
final class Audio232873_ShoutcastListener implements MetadataFetchTask.Listener  {
  final AudioItem item;
  final Audio232873 audio;
  Audio232873_ShoutcastListener(Audio232873 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
	@Override
	public final void onTrackInfoReady(ResolvedTrack result) {
		// Show retrieved metadata.
		audio.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
