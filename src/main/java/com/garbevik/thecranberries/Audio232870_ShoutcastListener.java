/*
 * Receives the result of a stream metadata fetch for one playlist item and forwards it to the
 * Audio232870 screen.
 */
package com.garbevik.thecranberries;

/**
 * Only error codes -3 and -1 keep the returned html in lastBadHtml. Every other code is ignored.
 */
final class Audio232870_ShoutcastListener implements MetadataFetchTask.Listener {
       final Audio232870 audio;
       final AudioItem item;

       /**
        * The item is captured at construction, so the result goes with the item the fetch started
        * for.
        */
       Audio232870_ShoutcastListener(Audio232870 audio, AudioItem item) {
               this.audio = audio;
               this.item = item;
       }

       @Override
       public void onError( String html, int code ) {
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
