package com.garbevik.thecranberries;

/**
 * Fills the track-info fields for one item, then shows dialog 2 in place of dialog 3.
 */
final class Audio232871$17 implements TrackInfoCallback
{
    final /* synthetic */ Audio232871 this$0;
    final /* synthetic */ AudioItem    val$item;

    Audio232871$17(final Audio232871 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.initiateStopped();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no details, artist, album and year are set to empty so the previous item's values
        // do not show.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoAlbum = (this.this$0.trackInfoArtist = (this.this$0.trackInfoYear = ""));
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.setTimerForDismiss();
        // The flag is set before showDialog so the dialog sees the new state.
        this.this$0.showingTrackInfo = true;
        this.this$0.monitorStatus();
        this.this$0.showDialog(2);
    }
}
