/*
 * Reads a packaged asset's embedded tags off the UI thread and hands the result, or null, to the
 * callback on the UI thread. The retriever is released in every case.
 */
package com.garbevik.thecranberries;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset. The descriptor is closed when done.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any further arguments are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a byte range inside a larger file, so the offset and length keep the
            // retriever within this asset.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return RemoteTrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A rejected source or unreadable tags give null, which the callback gets as "no tag
            // data".
            return null;
        } finally {
            RemoteTrackInfoTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
