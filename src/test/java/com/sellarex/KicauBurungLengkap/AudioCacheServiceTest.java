/*
 * Exercises AudioCacheService and its worker services FileDownloader, AudioCacheSaver and
 * AudioCacheLoader against a local HTTP server. The server's paths give a good song, a 500, an
 * HTML page and a slow trickle. Each test starts the cache service through Robolectric and takes
 * the worker intent it recorded via nextStarted. It then runs that worker's onHandleIntent on the
 * test thread and idles the main looper so results and broadcasts arrive. A local receiver
 * collects broadcasts, and last picks the newest one of an action. The tests cover download,
 * cached hit and delete; server error, HTML page and cancel; and saving, loading and merging cache
 * maps across two files.
 */
package com.sellarex.KicauBurungLengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sellarex.KicauBurungLengkap.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService as the screens start it, with its workers driven by hand: under Robolectric
 * its startService calls are only recorded. Remote files come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix for every action, extra and broadcast name used below.
     */
    private static final String K = "com.sellarex.KicauBurungLengkap.";
    /**
     * Filled in setUp with each index cast to a byte, so a downloaded file can be compared byte
     * for byte. The pattern repeats every 256 bytes.
     */
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every service started through start is kept here so that tearDown can destroy it.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Released by the slow handler once its first chunk is flushed, so the cancel is issued only
     * after the transfer is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Holds the Accept header of the latest request. It is written on a server pool thread and
     * read on the test thread, hence volatile.
     */
    private volatile String accept;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the slow response trickle on one thread while other requests are
        // still answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Only /page.mp3 answers with HTML under an .mp3 name. The error message for it is
            // expected to name text/html, so the content type and not the file name decides the
            // result.
            byte[] body = path.equals("/page.mp3") ? "<html></html>".getBytes("UTF-8") : SONG;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.equals("/broken.mp3")) {
                // A length of -1 sends the 500 with no body.
                exchange.sendResponseHeaders(500, -1);
            } else if (path.equals("/slow.mp3")) {
                // Trickles until the client goes away (or 10 s pass).
                exchange.sendResponseHeaders(200, 0);
                // Length 0 in the headers means a chunked response with no known total. The
                // handler writes up to 1000 chunks of 1 KiB with 10 ms pauses, and a write throws
                // once the client has closed.
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < 1000; i++) {
                        out.write(new byte[1024]);
                        out.flush();
                        // This runs on every chunk, but only the first has an effect, since the
                        // latch starts at one.
                        slowStarted.countDown();
                        Thread.sleep(10);
                    }
                } catch (Exception e) {
                    // the client went away
                }
            } else {
                // The song is sent with its full length declared, so the client can read the whole
                // body before the exchange closes.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // The server was bound to port 0, and base is built from the port actually chosen.
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every test starts on a connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // FileDeleteTask runs at once; its result still arrives through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both cache file names are registered with null before each test, the same calls the map
        // test makes to act like a new process.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio198797_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(K + "AudioCache.broadcast." + action);
        }
        // Adding CATEGORY_DEFAULT lets broadcasts that carry that category match; broadcasts with
        // no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: no service of this test may hear the next one.
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    @Test
    public void downloadsThenReportsCachedThenDeletes() throws Exception {
        String url = base + "/song.mp3";
        // An immutable service PendingIntent for the PLAY action, passed as AUTOPLAY_INTENT. After
        // the download, the next started service must carry PLAY.
        PendingIntent play = PendingIntent.getService(app, IdGenerator.next(),
            new Intent(K + "audio.action.PLAY", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        ServiceController<AudioCacheService> controller = start(download(url).putExtra(K + "extra.AUTOPLAY", true)
            .putExtra(K + "extra.AUTOPLAY_INTENT", play));
        AudioCacheService cache = controller.get();
        // The notification is already present once the download command is handled, before the
        // worker has run.
        assertNotNull(downloadNotification());
        runDownloader();

        CacheItem item = cache.getItem(url);
        String path = cache.getFilePath(url);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // getFilePath returns the same path whether it is given the item's file name or its URL.
        assertEquals(path, cache.getFilePath(item.fileName));
        assertEquals("audio/*", accept);
        assertEquals(path, last("DOWNLOADED").getStringExtra(K + "extra.TO_PATH"));
        assertEquals(K + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        // The notification has been removed by the time the worker's result has come through the
        // looper.
        assertNull(downloadNotification());

        // Already cached: no transfer and no notification left behind (I.8).
        controller.withIntent(download(url)).startCommand(0, 2);
        idle();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(K + "extra.TO_PATH"));
        // This request carries no autoplay extras, so no PLAY service is started.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(downloadNotification());

        // Start ids 1, 2 and 3 follow the order in which the commands reach the same controller.
        controller.withIntent(new Intent(K + "AudioCache.action.DELETE").putExtra(K + "extra.FROM_URI", url)).startCommand(0, 3);
        idle();
        // The delete runs at once through the overridden executor, and idle delivers its result.
        // After that the file is gone and the DELETED broadcast carries its path.
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(K + "extra.TO_PATH"));
        assertFalse(cache.isCached(url));
    }

    @Test
    public void serverErrorWebPageAndCancelEndTheDownload() throws Exception {
        // Started with no intent, the service is only created, and downloads are queued by calling
        // it directly.
        AudioCacheService cache = start(null).get();
        for (String name : new String[]{"/broken.mp3", "/page.mp3"}) {
            String url = base + name;
            // Both URLs are new to the service, and queueDownload must accept each of them.
            assertTrue(cache.queueDownload(url));
            runDownloader();
            Intent error = last("ERROR");
            assertEquals(url, error.getStringExtra(K + "extra.FILE"));
            // The message is also used as the failure text. It must contain text/html for the page
            // and 500 for the broken path.
            assertTrue(error.getStringExtra(K + "extra.ERROR_MESSAGE"),
                error.getStringExtra(K + "extra.ERROR_MESSAGE").contains(name.equals("/page.mp3") ? "text/html" : "500"));
            assertEquals(CacheState.ERROR, cache.getItem(url).state);
            // No file is left at the item's path after a failed transfer.
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertNull(downloadNotification());
        }

        String url = base + "/slow.mp3";
        cache.queueDownload(url);
        Intent request = nextStarted(FileDownloader.class);
        // onHandleIntent blocks while the server trickles, so the slow transfer runs on its own
        // thread and leaves the test thread free to cancel.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        Thread transfer = new Thread(() -> downloader.get().onHandleIntent(request));
        transfer.start();
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        // cancelDownload records a new FileDownloader intent. It is delivered through startCommand
        // to the same instance that is still blocked in onHandleIntent.
        cache.cancelDownload(url);
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        // The test waits up to 5 s. The server would trickle for more than 10 s, so a transfer
        // that has ended here was stopped by the cancel.
        transfer.join(5000);
        assertFalse(transfer.isAlive());
        idle();
        assertEquals(CacheState.CANCELLED, cache.getItem(url).state);
        // Neither the .part file nor the notification remains after the cancel.
        assertFalse(new File(cache.getFilePath(url) + ".part").exists());
        assertNull(downloadNotification());
    }

    @Test
    public void mapSurvivesSaveAndLoadAndMerges() throws Exception {
        String song = base + "/song.mp3";
        String other = base + "/other.mp3";
        ServiceController<AudioCacheService> first = start(download(song));
        runDownloader();
        // The map is saved under audio_cache.dat with the song downloaded, and the SAVED broadcast
        // names that file.
        first.withIntent(new Intent(K + "AudioCache.action.SAVE_CACHE").putExtra(K + "extra.FILENAME", "audio_cache.dat")).startCommand(0, 2);
        runSaver();
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(K + "extra.FILENAME"));
        // other is added as QUEUED only after the first save, and the map is then saved under
        // Audio198797_cache.dat. So the first file lacks other and the second file has it.
        first.get().setItemStatus(other, CacheState.QUEUED);
        first.withIntent(new Intent(K + "AudioCache.action.SAVE_CACHE").putExtra(K + "extra.FILENAME", "Audio198797_cache.dat")).startCommand(0, 3);
        runSaver();
        first.destroy();
        // Removing it from services keeps tearDown from destroying it a second time.
        services.remove(first);

        // As in a new process: nothing registered, the maps come from the files.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio198797_cache.dat", null);
        // LOAD_CACHE names the file, the loader worker reads it, and selectFile then picks that
        // file's map.
        AudioCacheService cache = start(new Intent(K + "AudioCache.action.LOAD_CACHE").putExtra(K + "extra.FILENAME", "audio_cache.dat")).get();
        runLoader();
        cache.selectFile("audio_cache.dat");
        CacheItem item = cache.getItem(song);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        // The loaded entry keeps its file name, and that file still exists on disk.
        assertTrue(new File(cache.getFilePath(item.fileName)).exists());
        assertFalse(cache.containsItem(other));

        // Merging runs the loader on the second file and adds its items to the current map, after
        // which the file is removed. A second call made after the file is gone starts no worker.
        cache.mergeAndDelete("Audio198797_cache.dat");
        runLoader();
        assertTrue(cache.isCached(song));
        assertEquals(CacheState.QUEUED, cache.getItem(other).state);
        assertFalse(app.getFileStreamPath("Audio198797_cache.dat").exists());
        cache.mergeAndDelete("Audio198797_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());

        // Items that a service holds before its first file is selected join the file's map.
        String third = base + "/third.mp3";
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Created with no intent, so no file is selected yet when third is added.
        AudioCacheService fresh = start(null).get();
        fresh.setItemStatus(third, CacheState.QUEUED);
        // Selecting the file after third exists must keep third next to the song loaded from the
        // file.
        fresh.selectFile("audio_cache.dat");
        runLoader();
        assertTrue(fresh.isCached(song));
        assertEquals(CacheState.QUEUED, fresh.getItem(third).state);
    }

    private Intent download(String url) {
        return new Intent(K + "AudioCache.action.DOWNLOAD").putExtra(K + "extra.FROM_URI", url);
    }

    /**
     * With a null intent the service is only created and no start command is sent; otherwise it is
     * started with id 1.
     */
    private ServiceController<AudioCacheService> start(Intent intent) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        services.add(controller);
        return intent == null ? controller : controller.startCommand(0, 1);
    }

    /**
     * Takes the next recorded startService intent and fails unless it targets the given class.
     * Taking the intent consumes it, so each one is read only once.
     */
    private Intent nextStarted(Class<?> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Builds a fresh worker for the recorded intent and runs onHandleIntent on the test thread. It
     * then idles the main looper so that callbacks and broadcasts posted by the work are
     * delivered.
     */
    private void runDownloader() {
        Intent request = nextStarted(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
    }

    /**
     * Works the same way as runDownloader, for the saver worker.
     */
    private void runSaver() {
        Intent request = nextStarted(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, request).create().get().onHandleIntent(request);
        idle();
    }

    /**
     * Works the same way as runDownloader, for the loader worker.
     */
    private void runLoader() {
        Intent request = nextStarted(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, request).create().get().onHandleIntent(request);
        idle();
    }

    /**
     * Searches from the end, so the newest broadcast of the action is returned. It throws an
     * AssertionError naming the action when none was received.
     */
    private Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((K + "AudioCache.broadcast." + action).equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        throw new AssertionError("no " + action + " broadcast");
    }

    /**
     * Returns the notification posted under the download notification id, or null when none is
     * showing.
     */
    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
