package com.garbevik.thecranberries;

final class Audio232869$17 implements TrackInfoCallback {
       final Audio232869 this$0;
       final AudioItem val$item;

       Audio232869$17(Audio232869 audio, AudioItem item) {
               this$0 = audio;
               val$item = item;
       }

       /**
        * Replaces dialog 3 with dialog 2, filled from the captured item and the track info.
        */
       @Override
       public void onTrackInfo(TrackInfo info) {
           
               this$0.removeDialog(3);
               this$0.resetTrackInfo();

               this$0.trackInfoTitle = val$item.title;

               if (info != null) {
                       this$0.trackInfoArtist = info.artist;
                       this$0.trackInfoAlbum = info.album;
                       this$0.trackInfoYear = info.year;
               } else {
                       this$0.trackInfoArtist = "";
                       this$0.trackInfoAlbum = "";
                       this$0.trackInfoYear = "";
               }

               this$0.trackInfoShoutcast = "";
               this$0.trackInfoDescription = val$item.description;

               // Every field is assigned before the views are updated and the dialog is shown, so
               // both read this item's values.
               this$0.updateTrackInfoViews();

               this$0.showingTrackInfo = true;
               this$0.refreshTrackInfoDialog();
               this$0.showDialog(2);
       }
}
