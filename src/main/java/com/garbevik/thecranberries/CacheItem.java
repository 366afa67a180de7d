package com.garbevik.thecranberries;

/**
 * One record of the cache: its status, whether its file is saved, the file's path and the
 * playback progress.
 */
public class CacheItem {

    /** Sent by name() as the STATUS extra. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    public boolean saved;
    public CacheState state = CacheState.NONE;
    String path = "";
    int progress;

    /** A record for a URL the cache does not know: not saved, no path, status NONE. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
