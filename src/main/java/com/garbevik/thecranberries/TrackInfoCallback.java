package com.garbevik.thecranberries;

/**
 * Receives the tags of a file or asset on the UI thread.
 */
public interface TrackInfoCallback {
    /**
     * @param info the tags, or null when the source has none or could not be read
     */
    void onTrackInfo(TrackInfo info);
}
