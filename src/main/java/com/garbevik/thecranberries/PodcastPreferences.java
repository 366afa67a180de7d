package com.garbevik.thecranberries;

import android.content.Context;

/**
 * Playback preferences of the podcast screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Tracks are streamed; the app offers no setting to download them before playing.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
