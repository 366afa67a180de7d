/*
 * Receives the result of a stream metadata fetch for one playlist item and passes it to the
 * Audio232869 screen.
 */
package com.garbevik.thecranberries;

final class Audio232869_ShoutcastListener implements MetadataFetchTask.Listener {
       final Audio232869 audio;
       final AudioItem item;

       /**
        * The item is captured here, so the result is reported against the item the fetch began
        * for.
        */
       Audio232869_ShoutcastListener(Audio232869 audio, AudioItem item) {
               this.audio = audio;
               this.item = item;
       }

       @Override
       public void onError( String html, int code ) {
               // Only error codes -3 and -1 keep the returned html in lastBadHtml. Every other
               // code is ignored.
               switch( code ) {
               case -3:
               case -1:
                       audio.lastBadHtml = html;
                       break;
               default:
                       break;
               }
       }

       @Override
       public void onTrackInfoReady(ResolvedTrack info) {
               audio.showTrackInfo(item, info);
       }
}
