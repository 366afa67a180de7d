package com.garbevik.thecranberries;

/**
 * The cache settings of the app. They are constants: the app has no settings screen.
 */
public final class AudioPrefs {

    private AudioPrefs() {
    }

    /** Downloads into the cache and deletes from it are allowed. */
    static boolean isEnabled() {
        return true;
    }

    /** A downloaded file is kept across cache syncs while it exists. */
    static boolean isAutoDeleteEnabled() {
        return true;
    }

    /** A cache sync downloads the items left queued. */
    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
