/*
 * Runnable bound to one activity and one item. It replaces a pending lookup with an info dialog
 * built from the item alone: it closes dialog 3, resets the lookup state, fills the fields, then
 * opens dialog 2.
 */
package com.garbevik.thecranberries;

/**
 * Shows dialog 2 for the item with only its title and description. Every other detail field is
 * emptied.
 */
final class Audio232871_ShowItemInfo implements Runnable
{
    final Audio232871 audio;
    final AudioItem item;

    Audio232871_ShowItemInfo(final Audio232871 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.refreshTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        // A chained assignment, so album, artist and year all get the same empty string.
        this.audio.trackInfoAlbum = this.audio.trackInfoArtist = this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        // Set before showDialog(2), so the flag is already true when dialog 2 opens.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
