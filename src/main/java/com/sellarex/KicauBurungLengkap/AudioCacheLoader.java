/*
 * Handles one intent at a time on the IntentService worker thread, turning a file load into a
 * local broadcast whose action names the outcome.
 */
package com.sellarex.KicauBurungLengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file (FILENAME, in the app's files folder) for {@link AudioCacheService}. The
 * map is handed over through {@link AudioCacheService#registerCache} before LOADED is broadcast;
 * FILE_NOT_FOUND and ERROR report the failures. Every broadcast echoes FILENAME and
 * MERGE_AND_DELETE, which tell the service what the load was for.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no broadcast at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME");
        String action;
        try {
            // Registration comes before the LOADED broadcast, so a receiver can fetch the map with
            // getCache at once; a failed load registers nothing.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            action = "com.sellarex.KicauBurungLengkap.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.sellarex.KicauBurungLengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.sellarex.KicauBurungLengkap.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME", filename);
        // Defaults to false when the request did not carry the flag.
        broadcast.putExtra("com.sellarex.KicauBurungLengkap.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.sellarex.KicauBurungLengkap.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
