/*
 * Reads the artist, album and year tags of one track on AsyncTask's background thread and hands
 * the result, or null, to the callback on the UI thread.
 */
package com.garbevik.thecranberries;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file, given by its path, or of an http(s) URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The header-map overload is the one that accepts a network URL; local paths go
                // through the single-argument form.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs after both the return and a failure, so the native retriever is freed on every
            // path.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // AsyncTask calls onCancelled instead of this method for a cancelled task, so a cancelled
        // lookup never reaches the callback.
        callback.onTrackInfo(info);
    }

    /**
     * Null when the source has none of artist, album and year.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if ((info.artist == null) && (info.album == null) && (info.year == null)) {
            return null;
        }
        return info;
    }

    /**
     * release() declares IOException from API 29 on.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
        }
    }
}
