/*
 * Bridges a metadata fetch for one audio item back to its Audio232871 screen: a ready result goes
 * to showTrackInfo together with the stored item, and certain error codes leave their HTML on the
 * screen.
 */
package com.garbevik.thecranberries;

final class Audio232871_ShoutcastListener implements MetadataFetchTask.Listener
{
    final Audio232871 audio;
    final AudioItem item;

    Audio232871_ShoutcastListener(final Audio232871 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(final ResolvedTrack shoutcastInfo) {
        this.audio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -1 and -3 store the HTML in lastBadHtml; any other code is ignored and the
        // field keeps its previous value.
        switch (code) {
            case -1:
            case -3: {
                this.audio.lastBadHtml = html;
            }
        }
    }
}
