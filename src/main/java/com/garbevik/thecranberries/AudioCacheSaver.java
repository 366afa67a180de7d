/*
 * Takes the map from the intent's AUDIO_CACHE extra and writes it, in the format
 * AudioCacheMap.read parses for AudioCacheLoader, to the file named by FILENAME. The outcome then
 * goes back to the app in a broadcast.
 */
package com.garbevik.thecranberries;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of AUDIO_CACHE to the app-private file named by FILENAME, then
 * broadcasts SAVED, or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.garbevik.thecranberries.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.garbevik.thecranberries.extra.AUDIO_CACHE");
        // The broadcast starts as SAVED and only an IOException turns it into ERROR; FILENAME is
        // set either way, so a receiver can tell which file it concerns.
        final Intent broadcast = new Intent("com.garbevik.thecranberries.AudioCacheSaver.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.garbevik.thecranberries.extra.FILENAME", filename);
        // MODE_PRIVATE replaces earlier content; closing the stream flushes its buffer, and a
        // failure while closing also reaches the catch.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        } catch (IOException e) {
            broadcast.setAction("com.garbevik.thecranberries.AudioCacheSaver.broadcast.ERROR");
        }
        // Sent in both cases, after the stream is closed.
        sendBroadcast(broadcast);
    }
}
