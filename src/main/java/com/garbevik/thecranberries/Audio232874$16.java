package com.garbevik.thecranberries;

/**
 * Passes the resolved track for the given item to the outer activity.
 */
final class Audio232874$16 implements MetadataFetchTask.Listener
{
    Audio232874$16(Audio232874 audio232874, AudioItem audioitem)
    {
        super();
        this.outer = audio232874;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfoReady(ResolvedTrack resolvedtrack)
    {
        this.outer.showTrackInfo(item, resolvedtrack);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -1 and -3 keep the message as lastBadHtml. Every other error code is ignored.
        switch (code) {
        case -1: 
        case -3: {
            this.outer.lastBadHtml = message;
            break;
        }
        default:
            break;
        }
    }

    final Audio232874 outer;
    final AudioItem item;

}
