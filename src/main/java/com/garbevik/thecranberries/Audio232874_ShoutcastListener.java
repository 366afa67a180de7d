/*
 * Receives the outcome of a stream metadata lookup for one item. A result goes straight to the
 * screen's showTrackInfo with the stored item. onError keeps the html in lastBadHtml only for
 * codes -1 and -3 and drops every other code.
 */
package com.garbevik.thecranberries;

/**
 * Passes the resolved track for the given item to the screen.
 */
final class Audio232874_ShoutcastListener implements MetadataFetchTask.Listener
{
    Audio232874_ShoutcastListener(Audio232874 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(ResolvedTrack info)
    {
        this.audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code)
    {
        switch (code) {
        case -1: 
        case -3: {
            this.audio.lastBadHtml = html;
            break;
        }
        default:
            break;
        }
    }

    final Audio232874 audio;
    final AudioItem item;

}
