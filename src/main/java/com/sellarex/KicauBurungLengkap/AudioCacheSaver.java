/*
 * Runs each save on the IntentService worker thread after onStartCommand has put the service in
 * the foreground. The map written is the one registered with AudioCacheService, not a copy, so the
 * file gets its content at the moment of writing.
 */
package com.sellarex.KicauBurungLengkap;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that {@link AudioCacheService} registered under FILENAME to that file in the
 * app's files folder, and broadcasts SAVED or ERROR with FILENAME. The service starts it with
 * startForegroundService, so it enters the foreground as soon as it is started.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification the cache workers show while in the foreground, on the channel
     * that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        // Where notification channels exist, a notification must name one already created, so this
        // id has to stay equal to the one AudioCacheService registers.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_notify_sync).setShowWhen(false).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start, before the intent is queued for onHandleIntent, as
        // a service started with startForegroundService must do promptly.
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "com.sellarex.KicauBurungLengkap.AudioCacheSaver.broadcast.ERROR";
        // No registered map means nothing to write, which is reported as ERROR.
        if (map != null) {
            try {
                map.save(this, filename);
                action = "com.sellarex.KicauBurungLengkap.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // reported as ERROR below
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
