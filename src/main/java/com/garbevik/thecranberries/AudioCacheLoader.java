package com.garbevik.thecranberries;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app-private file named by FILENAME and hands it back in a
 * LOADED broadcast. A file that does not exist yet loads as an empty map; a file that cannot be
 * read answers ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.garbevik.thecranberries.extra.FILENAME");
        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.garbevik.thecranberries.extra.FILENAME", filename);
        AudioCacheMap map;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            map = AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            map = new AudioCacheMap();
        } catch (IOException | IllegalArgumentException e) {
            map = null;
        }
        if (map != null) {
            broadcast.setAction("com.garbevik.thecranberries.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra("com.garbevik.thecranberries.extra.AUDIO_CACHE", map);
        } else {
            broadcast.setAction("com.garbevik.thecranberries.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(broadcast);
    }
}
