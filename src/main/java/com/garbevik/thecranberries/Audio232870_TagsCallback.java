/*
 * Takes the result of a tag lookup for one Audio232870 item and shows it: dialog 3 is removed, the
 * item supplies title and description, the tags supply artist, album and year, and dialog 2 opens.
 */
package com.garbevik.thecranberries;

final class Audio232870_TagsCallback implements TrackInfoCallback {
       final Audio232870 audio;
       final AudioItem item;

       Audio232870_TagsCallback(Audio232870 audio, AudioItem item) {
               this.audio = audio;
               this.item = item;
       }

       @Override
       public void onTrackInfo(TrackInfo info) {
           
               audio.removeDialog(3);
               audio.resetTrackInfo();

               audio.trackInfoTitle = item.title;

               // A null result still opens dialog 2, with the tag fields blank, so the item's own
               // title and description are still shown.
               if (info != null) {
                       audio.trackInfoArtist = info.artist;
                       audio.trackInfoAlbum = info.album;
                       audio.trackInfoYear = info.year;
               } else {
                       audio.trackInfoArtist = "";
                       audio.trackInfoAlbum = "";
                       audio.trackInfoYear = "";
               }

               audio.trackInfoShoutcast = "";
               audio.trackInfoDescription = item.description;

               audio.updateTrackInfoViews();

               audio.showingTrackInfo = true;
               audio.refreshTrackInfoDialog();
               audio.showDialog(2);
       }
}
