/*
 * Receives the result of a tag lookup for one item. Dialog 3 is removed and the pending lookup
 * state is reset before any field is written. prepareTrackInfoDialog runs after the fields are set
 * and just before showDialog(2), unlike in Audio232874_ShowItemInfo, where it runs before them.
 */
package com.garbevik.thecranberries;

/**
 * Fills the screen's track info fields from the item and the looked-up info, then shows
 * dialog 2.
 */
final class Audio232874_TagsCallback implements TrackInfoCallback
{
    Audio232874_TagsCallback(Audio232874 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null info blanks artist, album and year to empty strings rather than keeping values
        // from a previous track; the Shoutcast text is always blanked because tags carry no stream
        // data.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }

    final Audio232874 audio;
    final AudioItem item;
}
