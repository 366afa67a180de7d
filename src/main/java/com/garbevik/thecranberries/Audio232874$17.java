package com.garbevik.thecranberries;

/**
 * Fills the outer activity's track info fields from the item and the looked-up info, then shows
 * dialog 2.
 */
final class Audio232874$17 implements TrackInfoCallback
{
    Audio232874$17(Audio232874 audio232874, AudioItem audioitem)
    {
        super();
        this.outer = audio232874;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // Without info, artist, album and year are set to empty strings.
        if (trackinfo != null) {
            this.outer.trackInfoArtist = trackinfo.artist;
            this.outer.trackInfoAlbum = trackinfo.album;
            this.outer.trackInfoYear = trackinfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The views are updated before showingTrackInfo is set and dialog 2 is shown.
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }

    final Audio232874 outer;
    final AudioItem item;
}
