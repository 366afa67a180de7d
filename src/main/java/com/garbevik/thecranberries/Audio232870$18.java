package com.garbevik.thecranberries;

final class Audio232870$18
implements Runnable
{
final Audio232870 this$0;
final AudioItem val$item;

Audio232870$18(Audio232870 audio, AudioItem item) {
this$0 = audio;
val$item = item;
}

/**
 * Unlike the TrackInfoCallback path, refreshTrackInfoDialog runs here before the fields are
 * filled. Only title and description come from the item.
 */
@Override
public void run() {
this$0.removeDialog( 3 );
this$0.resetTrackInfo();
this$0.refreshTrackInfoDialog();

this$0.trackInfoTitle = val$item.title;
this$0.trackInfoArtist = "";
this$0.trackInfoAlbum = "";
this$0.trackInfoYear = "";
this$0.trackInfoShoutcast = "";
this$0.trackInfoDescription = val$item.description;

this$0.updateTrackInfoViews();

this$0.showingTrackInfo = true;
this$0.showDialog( 2 );
}
}
