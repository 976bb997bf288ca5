/*
 * Checks SetRingtoneService as a screen's setAsSound drives it: an intent carrying the track, its
 * folder and a ringtone type is built, the service is created and its onHandleIntent is called
 * directly, and the main looper is run so the local broadcasts arrive. A track served from a local
 * HttpServer must become the default ringtone, notification and alarm in turn, each as a file in
 * its public folder with the matching MediaStore flag. A missing bundled asset must give an ERROR
 * broadcast and change nothing.
 */
package com.sellarex.KicauBurungLengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Shared prefix of the service's extras and broadcast actions.
     */
    private static final String K = "com.sellarex.KicauBurungLengkap.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Never cleared during a test, so the result of the n-th request sits at index n.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(K + "RINGTONE_SET");
        filter.addAction(K + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Runs one request as a screen's setAsSound starts it; returns all broadcasts so far. */
    private List<String> setAsSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(K + "AUDIO_ITEM", item);
        intent.putExtra(K + "AUDIO_FOLDER", folder);
        intent.putExtra(K + "RINGTONE_TYPE", type);
        // The service is built with the intent, but the job runs on the test thread through
        // onHandleIntent, so it has finished when the call returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts are delivered on the main looper, and idling it fills broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    // The shipped data has no bundled tracks on this branch yet, so the track is a remote one;
    // the bundled-asset copy is the same path with the assets as source.
    @Test
    public void eachTypeBecomesTheDefaultSoundAsTheCopiedFile() throws Exception {
        final byte[] bytes = "RIFF-tone-bytes".getBytes("US-ASCII");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/birds/kenari.wav", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort()
                + "/birds/kenari.wav", "Kenari", "", AudioItem.TrackType.URL);
            // The three arrays line up by index: a type, its public folder and its MediaStore
            // flag.
            int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
            String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
            String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
            for (int i = 0; i < types.length; i++) {
                // The list keeps every earlier result, so get(i) finds the broadcast of the i-th
                // call.
                assertEquals(K + "RINGTONE_SET", setAsSound(item, "Audio198792/playlist_1", types[i]).get(i));

                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
                try (Cursor entry = app.getContentResolver().query(sound,
                        new String[] { MediaStore.MediaColumns.DATA, flags[i] }, null, null, null)) {
                    // The default URI must point at an existing MediaStore row; column 0 holds its
                    // file path and column 1 the flag.
                    assertTrue(entry.moveToFirst());
                    File file = new File(entry.getString(0));
                    // MediaStore places it under the storage root; Robolectric's public folders
                    // lie elsewhere, where on a device they are the same.
                    assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]).getCanonicalFile(),
                        file.getParentFile().getCanonicalFile());
                    // The copied file must hold exactly the bytes the server sent.
                    assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
                    // The flag column for this type is set to 1.
                    assertEquals(1, entry.getInt(1));
                }
            }
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }

    @Test
    public void aMissingAssetBroadcastsErrorAndSetsNothing() {
        AudioItem item = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
        List<String> sent = setAsSound(item, "Audio198792/playlist_1", RingtoneManager.TYPE_ALARM);

        // There is exactly one broadcast, the error, and no RINGTONE_SET after it.
        assertEquals(1, sent.size());
        assertEquals(K + "ERROR", sent.get(0));
        // No default alarm sound was set, either before the request or by the failed one.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        try (Cursor entries = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            // No file was added to MediaStore.
            assertEquals(0, entries.getCount());
        }
    }
}
