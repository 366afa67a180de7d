package com.garbevik.thecranberries;

/**
 * Only error codes -3 and -1 keep the returned html in lastBadHtml. Every other code is ignored.
 */
final class Audio232870$16 implements MetadataFetchTask.Listener {
       final Audio232870 this$0;
       final AudioItem val$item;

       Audio232870$16(Audio232870 audio, AudioItem item) {
               this$0 = audio;
               val$item = item;
       }

       @Override
       public void onError( String html, int count ) {
               switch( count ) {
               case -3:
               case -1:
                       this$0.lastBadHtml = html;
                       break;
               default:
                       break;
               }
       }

       @Override
       public void onTrackInfoReady(ResolvedTrack info) {
               this$0.showTrackInfo(val$item, info);
       }
}
