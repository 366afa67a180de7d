package com.garbevik.thecranberries;

/**
 * Reports the result of a metadata fetch for one item back to the owning instance.
 */
final class Audio232871$16 implements MetadataFetchTask.Listener
{
    final /* synthetic */ Audio232871 this$0;
    final /* synthetic */ AudioItem    val$item;

    Audio232871$16(final Audio232871 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfoReady(final ResolvedTrack shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -1 and -3 keep the returned text in lastBadHtml. Other codes are ignored.
        switch (n) {
            case -1:
            case -3: {
                this.this$0.lastBadHtml = lastBadHtml;
            }
        }
    }
}
