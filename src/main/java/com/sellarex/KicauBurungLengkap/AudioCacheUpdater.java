/*
 * Works on the IntentService worker thread, one request at a time: it finds the target map (the
 * registered one, one read from file, or a new one when the file is missing), marks the item
 * downloaded, saves, and answers with one broadcast carrying the request's extras back. Only
 * SET_DOWNLOADED intents are handled; any other gets no reply.
 */
package com.sellarex.KicauBurungLengkap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sellarex.KicauBurungLengkap.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one in use (SET_DOWNLOADED: in the
 * map of AUDIO_CACHE_FILENAME, KEY gets the file PATH, is flagged cached and DOWNLOADED), then
 * saves that file. It broadcasts SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, so
 * that the service can finish the download. Started with startForegroundService, it enters the
 * foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start enters the foreground before the intent is queued, as startForegroundService
        // requires.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.sellarex.KicauBurungLengkap.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.KEY");
        String path = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.PATH");
        String action = "com.sellarex.KicauBurungLengkap.AudioCacheUpdater.broadcast.ERROR";
        try {
            // A map in use elsewhere is updated in place, so that its next save keeps the change.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map of default size; an unreadable one goes
                    // to ERROR without saving.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Path, flag and status are set in this order, so a status listener on a registered
            // map, told of DOWNLOADED, already finds the file and the flag.
            map.setItemPath(key, path);
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheState.DOWNLOADED);
            // If the save fails, a registered map keeps the change in memory while ERROR is
            // reported.
            map.save(this, filename);
            action = "com.sellarex.KicauBurungLengkap.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            // reported as ERROR below
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sellarex.KicauBurungLengkap.extra.KEY", key);
        broadcast.putExtra("com.sellarex.KicauBurungLengkap.extra.PATH", path);
        broadcast.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY",
            intent.getBooleanExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", false));
        // Passed back as received, possibly null.
        broadcast.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY_INTENT",
            (PendingIntent) intent.getParcelableExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
