package com.garbevik.thecranberries;

/**
 * Shows dialog 2 for the item with only its title and description. Every other detail field is
 * emptied.
 */
final class Audio232871$18 implements Runnable
{
    final /* synthetic */ Audio232871 this$0;
    final /* synthetic */ AudioItem    val$item;

    Audio232871$18(final Audio232871 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.initiateStopped();
        this.this$0.monitorStatus();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoAlbum = (this.this$0.trackInfoArtist = (this.this$0.trackInfoYear = ""));
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.setTimerForDismiss();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
