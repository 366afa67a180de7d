/*
 * Runnable that shows dialog 2 for an item without looked-up details. It removes dialog 3, resets
 * the screen's track info state and calls prepareTrackInfoDialog before the fields are filled.
 * Title and description come from the item, and the other fields are blanked.
 */
package com.garbevik.thecranberries;

final class Audio232874_ShowItemInfo implements Runnable
{
    Audio232874_ShowItemInfo(Audio232874 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    final Audio232874 audio;
    final AudioItem item;
}
