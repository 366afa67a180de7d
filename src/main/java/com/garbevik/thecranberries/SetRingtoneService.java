/*
 * Runs each request on an IntentService worker thread, one intent at a time. onHandleIntent reads
 * the item, its asset folder and the sound type from the extras. copyToSharedStorage opens the
 * source through open and writes it either through the media store (Android 10 and up) or into a
 * public directory with a media-store row (older releases). The returned uri then becomes the
 * default for that type, and the outcome is sent as a broadcast limited to this app's package.
 */
package com.garbevik.thecranberries;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: it copies the track (an asset
 * of the playlist's folder, a file or a URL) to the shared Ringtones, Notifications or Alarms
 * folder, registers it with the media store and sets it as the default of its type. It then
 * broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys of the request; RINGTONE_SET and ERROR are the actions of the result broadcast.
     */
    static final String AUDIO_ITEM = "com.garbevik.thecranberries.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.garbevik.thecranberries.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.garbevik.thecranberries.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.garbevik.thecranberries.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.garbevik.thecranberries.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so that a throw anywhere before the assignment below leaves failure as
        // the result.
        String result = ERROR;
        try {
            Uri sound = copyToSharedStorage(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // Unreadable source, no shared storage, or no WRITE_SETTINGS grant: reported as ERROR.
        }
        Intent broadcast = new Intent(result);
        // Every category of an intent must appear in a receiver's filter, so receivers of these
        // broadcasts must list CATEGORY_DEFAULT; setPackage keeps delivery inside this app.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; a null or ""
            // folder opens "a.mp3" at the asset root.
            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        if (item.isUrlVisible()) {
            return new URL(item.uri).openStream();
        }
        // Anything that is neither an asset nor a visible URL is read as a local file path.
        return new FileInputStream(item.uri);
    }

    /**
     * @return the media-store uri of the copy
     */
    private Uri copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        // Exactly one of these three flags is true for each of the three known types; any other
        // type sets none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();

        // Opened before the branch so that the outer finally closes it on every path, including a
        // throw from the media store or the copy.
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store creates the file, and IS_PENDING hides it until
                // it is complete.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(
                        MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (uri == null) {
                    throw new IOException("The media store refused " + fileName);
                }
                OutputStream out = resolver.openOutputStream(uri);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
                // Cleared so that the update sends only IS_PENDING = 0, which makes the finished
                // file visible.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return uri;
            }

            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                throw new IOException("No external storage");
            }
            File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
            // The result is not checked; if the folder still does not exist, FileOutputStream
            // throws FileNotFoundException, an IOException, and the request ends as ERROR.
            dir.mkdirs();
            // A file of the same name already in that folder is overwritten.
            File file = new File(dir, fileName);
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            // A copy made earlier under the same path is replaced, not listed twice.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("The media store refused " + file);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * TYPE_RINGTONE and any unknown type both land in Ringtones.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Example: when each read fills the buffer, a 20000-byte source is written as 8192, 8192
        // and 3616 bytes; neither stream is closed here, because the callers close both.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
