/*
 * Fills the Audio232871 track-info fields when tag reading finishes, then opens dialog 2 to show
 * them. Dialog 3 is removed and the fields are reset first; title and description come from the
 * item, and artist, album and year come from the tags.
 */
package com.garbevik.thecranberries;

final class Audio232871_TagsCallback implements TrackInfoCallback
{
    final Audio232871 audio;
    final AudioItem item;

    Audio232871_TagsCallback(final Audio232871 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null result sets artist, album and year to empty strings explicitly.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoAlbum = this.audio.trackInfoArtist = this.audio.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both branches.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The views are updated and showingTrackInfo is set before showDialog(2), so the dialog
        // holds the new values when it opens.
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.refreshTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
