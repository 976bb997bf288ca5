/*
 * Exercises three lookup tasks, AssetInfoTask, StreamMetadataTask and StreamInfoTask, as
 * AsyncTasks whose background work runs on a single-thread executor and whose results reach the
 * listeners only when the main looper runs. Tag lookups get their answers from Robolectric's
 * shadow MediaMetadataRetriever. Status lookups fetch /7.html from a local HttpServer, which takes
 * its answers in order from pages. Every callback is appended to calls, so each test reads both
 * the listeners' results and their order from one list.
 */
package com.sellarex.KicauBurungLengkap;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The track-info lookups, as a screen starts them, against a status page served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    /** Answers of the stream server's /7.html, in request order: status code, body. */
    private final Queue<Object[]> pages = new ArrayDeque<>();
    /**
     * Holds TrackInfo, TrackMetadata, null or "url code" strings in the order the listeners were
     * called.
     */
    private final List<Object> calls = new ArrayList<>();
    private HttpServer server;
    /**
     * Only /7.html is served: a StreamInfoTask given this URL fetches the status page from the
     * same host and port.
     */
    private String streamUrl;
    private ExecutorService background;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            Object[] page = pages.remove();
            byte[] body = ((String) page[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) page[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        // One thread runs the tasks one after another in the order they were started, so they take
        // answers from pages in that order.
        background = Executors.newSingleThreadExecutor();
        // AsyncTask's background work goes to this executor instead of Robolectric's own.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopServer() {
        // shutdownNow interrupts any task still running, for example after a failed assertion.
        background.shutdownNow();
        server.stop(0);
    }

    /** Lets the started tasks' background work end, then delivers their results. */
    private void finish() throws InterruptedException {
        // shutdown lets submitted work finish but accepts no more, so a test can call finish only
        // once.
        background.shutdown();
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        // Runs the results posted to the main thread, which calls the listeners.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records a TrackInfo, or null when no tags could be read.
     */
    private final TrackInfoListener tagListener = info -> calls.add(info);

    private final StreamInfoTask.FetchListener statusListener = new StreamInfoTask.FetchListener() {
        @Override
        public void onLoaded(TrackMetadata metadata) {
            // Fails if metadata is reported on any thread other than the main one.
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            calls.add(metadata);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };

    @Test
    public void bundledFileGivesItsTags() throws Exception {
        File file = File.createTempFile("track", ".wav");
        try (OutputStream out = new FileOutputStream(file)) {
            // 64 zero bytes; the descriptor below covers 48 of them, bytes 8 to 55.
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 8, 48);
        // The tags are registered under the same descriptor, offset and length that the
        // AssetFileDescriptor carries, which is the data source the shadow retriever is asked
        // about.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 8, 48);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Murai Batu");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Kicau Pagi");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2019");

        new AssetInfoTask(tagListener).execute(afd);
        finish();

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals(Arrays.asList("Murai Batu", "Kicau Pagi", "2019"),
            Arrays.asList(info.artist, info.album, info.year));
        file.delete();
    }

    @Test
    public void remoteFileGivesItsTagsAndAnUnreadableOneNone() throws Exception {
        // The host's retriever reads what is registered for the url; a device fetches it there.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", METADATA_KEY_ARTIST, "Cucak Ijo");
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/page.html"),
            new IllegalArgumentException("not audio"));

        new StreamMetadataTask(tagListener).execute(base + "/song.mp3");
        new StreamMetadataTask(tagListener).execute(base + "/page.html");
        finish();

        TrackInfo info = (TrackInfo) calls.get(0);
        // A key with nothing registered comes back null.
        assertEquals(Arrays.asList("Cucak Ijo", null, "2020"), Arrays.asList(info.artist, info.album, info.year));
        // The retriever's exception turns into a null result for the listener, not an error.
        assertNull(calls.get(1));
    }

    @Test
    public void liveStreamStatusPageGivesTheStatusOnTheMainThread() throws Exception {
        pages.add(new Object[] {200, "<html><body>12,1,30,100,9,128,Kicau Mania - Lovebird, Pagi</body></html>"});

        new StreamInfoTask(statusListener).execute(streamUrl);
        // The background work is over at this point, yet no listener has run, because results wait
        // for the main looper.
        background.shutdown();
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        assertTrue("nothing before the main looper runs", calls.isEmpty());
        finish();

        TrackMetadata m = (TrackMetadata) calls.get(0);
        // The six numbers are read in page order, and the rest of the line, commas included,
        // becomes the stream title.
        assertEquals(Arrays.asList(12, 1, 30, 100, 9, 128),
            Arrays.asList(m.currentListeners, m.online, m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate));
        assertEquals("Kicau Mania - Lovebird, Pagi", m.getStreamTitle());
        // A successful fetch gives exactly one callback.
        assertEquals(1, calls.size());
    }

    @Test
    public void statusPageParseRulesAndErrorCodes() throws Exception {
        int closedPort;
        // Binding a socket and closing it again leaves a port on which nothing listens.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/live";
        // Spaces around the numbers, a head element and line breaks are allowed, and an empty
        // seventh field gives an empty title.
        pages.add(new Object[] {200, "<html><head><meta http-equiv=\"Pragma\"></head>\n<body> 0 , 0 ,5,50,0,0,</body></html>\n"});
        pages.add(new Object[] {404, "<html>Not Found</html>"});
        // Six fields with no title count as a parse failure.
        pages.add(new Object[] {200, "<html><body>1,1,5,50,1,128</body></html>"});
        // A field that is not a number also fails to parse.
        pages.add(new Object[] {200, "<html><body>one,1,5,50,1,128,Title</body></html>"});

        for (int i = 0; i < 4; i++) {
            new StreamInfoTask(statusListener).execute(streamUrl);
        }
        new StreamInfoTask(statusListener).execute(unreachable);
        finish();

        TrackMetadata offline = (TrackMetadata) calls.get(0);
        assertEquals(Arrays.asList(0, 0, 5, 50, ""), Arrays.asList(offline.currentListeners, offline.online,
            offline.peakListeners, offline.maxListeners, offline.getStreamTitle()));
        TrackMetadata empty = TrackMetadata.empty();
        // Each failure first calls onError, with -1 for the 404 and for the unreachable port and
        // -3 for a page that does not parse, and then calls onLoaded with TrackMetadata.empty(),
        // which must equal a fresh empty().
        assertEquals(Arrays.asList(offline, streamUrl + " -1", empty, streamUrl + " -3", empty,
            streamUrl + " -3", empty, unreachable + " -1", empty), calls);
    }

    @Test
    public void cancelStopsALookupWithoutACallback() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // This handler holds the request open until answer is released, so the task is cancelled
        // in the middle of the fetch.
        server.removeContext("/7.html");
        server.createContext("/7.html", exchange -> {
            requested.countDown();
            try {
                // The wait is bounded so the handler ends even if answer is never released.
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = "1,1,1,1,1,1,t".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });

        StreamInfoTask task = new StreamInfoTask(statusListener);
        task.execute(streamUrl);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Cancelled while the request waits; cancel(true) also interrupts the background thread.
        task.cancel(true);
        answer.countDown();
        finish();

        // A cancelled task calls neither onLoaded nor onError.
        assertTrue(calls.isEmpty());
    }
}
