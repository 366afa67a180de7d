package com.garbevik.thecranberries;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Queries the Shoutcast status page (/7.html) of a stream's server. Every callback runs on the UI
 * thread, and none runs after cancel.
 */
public class MetadataFetchTask extends TrackInfoTask<String, ResolvedTrack> {
    /** The server could not be reached or did not answer. */
    static final int ERROR_NO_CONNECTION = -1;
    /** The server answered without Shoutcast data. */
    static final int ERROR_NO_DATA = -3;

    /**
     * On success only onTrackInfoReady(info) is called. On failure onError(streamUrl, code) is
     * called with code -1 (no connection) or -3 (no Shoutcast data), then
     * onTrackInfoReady(ResolvedTrack.empty()).
     */
    public interface Listener {
        void onTrackInfoReady(ResolvedTrack info);

        default void onError(String html, int code) {
        }
    }

    private final Listener listener;
    private String streamUrl;
    private int errorCode;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ResolvedTrack doInBackground(String... urls) {
        streamUrl = urls[0];
        String body;
        try {
            URL stream = new URL(streamUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // Shoutcast servers give the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_NO_DATA;
                    return null;
                }
                body = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_NO_CONNECTION;
            return null;
        }
        ResolvedTrack track = ResolvedTrack.parse(body);
        if (track == null) {
            errorCode = ERROR_NO_DATA;
        }
        return track;
    }

    @Override
    protected void onPostExecute(ResolvedTrack track) {
        if (track == null) {
            listener.onError(streamUrl, errorCode);
            track = ResolvedTrack.empty();
        }
        listener.onTrackInfoReady(track);
    }

    /**
     * The status page is a few hundred bytes; more than 8 KB is not a status page.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((out.size() < 8192) && ((n = in.read(buffer)) != -1)) {
            out.write(buffer, 0, n);
        }
        return out.toString("ISO-8859-1");
    }
}
