package com.garbevik.thecranberries;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request after the other, and reports each as
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action is taken in onStartCommand
 * on the main thread, so it reaches the download that is running and those queued before it.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.garbevik.thecranberries.FileDownloader.action.CANCEL";

    /** URLs whose CANCEL has come but has not yet had its turn in the queue. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.garbevik.thecranberries.extra.FROM_URI"));
        }
        // The CANCEL intent is queued too: when its turn comes, every download it was meant for
        // has ended, so later downloads of the same URL run again.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String url = intent.getStringExtra("com.garbevik.thecranberries.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            cancelled.remove(url);
            return;
        }
        final String path = intent.getStringExtra("com.garbevik.thecranberries.extra.TO_PATH");
        final Intent downloading = broadcast("com.garbevik.thecranberries.FileDownloader.broadcast.DOWNLOADING", url);
        downloading.putExtra("com.garbevik.thecranberries.extra.TO_PATH", path);
        sendBroadcast(downloading);

        final File file = new File(path);
        String error = null;
        if (intent.getBooleanExtra("com.garbevik.thecranberries.extra.OVERWRITE", false) || !file.exists()) {
            try {
                error = download(url, file, intent.getStringExtra("com.garbevik.thecranberries.extra.ACCEPT_HEADER"),
                        intent.getStringArrayListExtra("com.garbevik.thecranberries.extra.UNACCEPTABLE_MIME_TYPES"));
            } catch (IOException e) {
                error = e.toString();
            }
        }
        final Intent result;
        if (cancelled.contains(url)) {
            file.delete();
            result = broadcast("com.garbevik.thecranberries.FileDownloader.broadcast.CANCELLED", url);
        } else if (error != null) {
            file.delete();
            result = broadcast("com.garbevik.thecranberries.FileDownloader.broadcast.ERROR", url);
            result.putExtra("com.garbevik.thecranberries.extra.ERROR_MESSAGE", error);
        } else {
            result = broadcast("com.garbevik.thecranberries.FileDownloader.broadcast.DOWNLOADED", url);
            result.putExtra("com.garbevik.thecranberries.extra.TO_PATH", path);
            result.putExtra("com.garbevik.thecranberries.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.garbevik.thecranberries.extra.AUTOPLAY", false));
        }
        sendBroadcast(result);
    }

    /**
     * Copies the response into file until it ends or the URL is cancelled. Returns null, or the
     * reason the response was refused.
     */
    private String download(String url, File file, String accept, ArrayList<String> refusedTypes) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return "HTTP " + code + " " + connection.getResponseMessage();
            }
            // The type is compared without its parameters, e.g. "; charset=utf-8".
            final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            if (refusedTypes != null && refusedTypes.contains(type.toLowerCase())) {
                return "Unacceptable content type " + type;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                while (!cancelled.contains(url) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private Intent broadcast(String action, String url) {
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.garbevik.thecranberries.extra.FROM_URI", url);
        return broadcast;
    }
}
