package com.garbevik.thecranberries;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * left empty.
 */
final class Audio232874$18 implements Runnable
{
    Audio232874$18(Audio232874 audio232874, AudioItem audioitem)
    {
        super();
        this.outer = audio232874;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 before the fields are reset and dialog 2 opens.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    final Audio232874 outer;
    final AudioItem item;
}
