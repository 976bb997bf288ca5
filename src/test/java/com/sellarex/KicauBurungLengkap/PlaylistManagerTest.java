package com.sellarex.KicauBurungLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers' jobs, driven by the intents the screens send, and the playlist rules
 * they rest on: the age of a saved file, M3U expansion, bad files and cancelling.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Package prefix used for class names; E builds the extra keys every manager reads and writes,
     * such as E + "FILENAME".
     */
    private static final String K = "com.sellarex.KicauBurungLengkap.";
    private static final String E = K + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by every receiver registered in listen and emptied only by broadcasts().
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Set by serve or by the cancel test; it stays null when a test starts no server, which
     * stopServer allows for.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void firstStartExpandsAndSavesTheListThatALaterStartLoads() throws Exception {
        // Registered before the first job, since a broadcast sent before registration would be
        // missed.
        String p = listen("Audio198792");
        // The same load intent is sent twice: first with no file saved, later after the save;
        // 86400000 ms lets a file up to one day old count as fresh.
        Intent load = new Intent(p + "action.LOAD", null, app, Audio198792_PlaylistManager.class)
                .putExtra(E + "FILENAME", "Audio198792_playlist.json")
                .putExtra(E + "MAX_AGE_MILLISECS", 86400000L);
        Audio198792_PlaylistManager manager = newManager(Audio198792_PlaylistManager.class);
        // With no saved file the manager reports PLAYLIST_NOT_LOADED with status NOT_FOUND.
        manager.onHandleIntent(load);
        Intent notLoaded = broadcasts().get(0);
        assertEquals(p + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(E + "STATUS"));

        // A shell with a name, repeat mode and class name but no tracks is made current, so EXPAND
        // must fill it from the four resource arrays named in the intent.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.name = "Audio198792/playlist_1";
        shell.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shell.className = K + "Audio198792";
        Audio198792_PlaylistManager.setCurrentPlaylist(shell.build());
        manager.onHandleIntent(new Intent(p + "action.EXPAND", null, app, Audio198792_PlaylistManager.class)
                .putExtra(E + "FILES_RES_ID", R.array.Audio198792_track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Audio198792_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio198792_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio198792_track_types)
                .putExtra(E + "FILENAME", "Audio198792_playlist.json")
                .putExtra(E + "SAVE_AFTER_EXPANDING", true));
        // SAVE_AFTER_EXPANDING makes the manager broadcast EXPANDED and then SAVED, in that order,
        // and store SAVED as its status.
        List<Intent> got = broadcasts();
        assertEquals(p + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        assertEquals("Audio198792/playlist_1", got.get(0).getStringExtra(E + "PLAYLIST_ID"));
        assertEquals(p + "broadcast.PLAYLIST_SAVED", got.get(1).getAction());
        assertEquals(PlaylistState.SAVED, Audio198792_PlaylistManager.readStatus(app));
        Playlist expanded = Audio198792_PlaylistManager.getCurrentPlaylist();
        // The bundled M3U (second entry) gives kenari_2 and kenari_3, titled by #EXTINF.
        assertEquals("[kenari_1.wav Kicau Kenari 1 ASSET, kenari_2.wav Kicau Kenari 2 ASSET, "
                + "kenari_3.wav Kicau Kenari 3 ASSET, kenari_4.wav Kicau Kenari 4 ASSET]", tracks(expanded));
        // The class name given to the shell becomes the expanded list's title.
        assertEquals(K + "Audio198792", expanded.title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        // openFd throws if the bundled file is absent, so this proves that a track taken from the
        // M3U resolves to an asset under the playlist's folder.
        app.getAssets().openFd(expanded.folder + "/" + expanded.getItem(2).url).close();

        // With the held playlist cleared, the second load can only come from the file saved above.
        Audio198792_PlaylistManager.setCurrentPlaylist(null);
        newManager(Audio198792_PlaylistManager.class).onHandleIntent(load);
        Intent loaded = broadcasts().get(0);
        assertEquals(p + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("Audio198792/playlist_1", loaded.getStringExtra(E + "PLAYLIST_ID"));
        // describe compares every field of the list and of its items, so the round trip through
        // the JSON file must keep all of them.
        assertEquals(describe(expanded), describe(Audio198792_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void aSavedFileGoesStaleAfterADayAndACorruptOneFailsToLoad() throws Exception {
        String p = listen("Audio198795");
        Audio198795_PlaylistManager manager = newManager(Audio198795_PlaylistManager.class);
        // withResources reads the tracks straight from the arrays, which gives a four-track list
        // without an EXPAND job.
        Playlist.PlaylistExpander inline = new Playlist.PlaylistExpander(app).withResources(app,
                R.array.Audio198795_track_files, R.array.Audio198795_track_titles,
                R.array.Audio198795_track_descriptions, R.array.Audio198795_track_types);
        inline.name = "Audio198795/playlist_4";
        Audio198795_PlaylistManager.setCurrentPlaylist(inline.build());
        manager.onHandleIntent(new Intent(p + "action.SAVE", null, app, Audio198795_PlaylistManager.class)
                .putExtra(E + "FILENAME", "Audio198795_playlist.json"));
        assertEquals(p + "broadcast.PLAYLIST_SAVED", broadcasts().get(0).getAction());

        JSONObject file = new JSONObject(read("Audio198795_playlist.json"));
        // Backdates the saved file by 25 × 3600 × 1000 ms, that is 25 hours, so it is older than a
        // day; the load intent below names no maximum age and still gets STALE.
        file.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        write("Audio198795_playlist.json", file.toString());
        Intent load = new Intent(p + "action.LOAD", null, app, Audio198795_PlaylistManager.class)
                .putExtra(E + "FILENAME", "Audio198795_playlist.json");
        manager.onHandleIntent(load);
        Intent stale = broadcasts().get(0);
        assertEquals(p + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(E + "STATUS"));
        // The load intent that AudioService is given takes a file of any age.
        manager.onHandleIntent(Audio198795_PlaylistManager.createLoadIntent(app, "Audio198795_playlist.json"));
        assertEquals(p + "broadcast.PLAYLIST_LOADED", broadcasts().get(0).getAction());
        assertEquals(4, Audio198795_PlaylistManager.getCurrentPlaylist().size());

        // Truncated JSON replaces the file, so parsing fails and the status is ERROR_LOADING
        // rather than NOT_FOUND.
        write("Audio198795_playlist.json", "{\"id\": \"Audio198795/playl");
        manager.onHandleIntent(load);
        Intent corrupt = broadcasts().get(0);
        assertEquals(p + "broadcast.PLAYLIST_NOT_LOADED", corrupt.getAction());
        assertEquals("ERROR_LOADING", corrupt.getStringExtra(E + "STATUS"));
    }

    @Test
    public void expandsRemoteM3uEntriesAndFailsOnAMissingList() throws Exception {
        // Every screen's track arrays, looked up by name through array, must count as expandable.
        for (int n : new int[] {198787, 198792, 198793, 198794, 198795, 198796, 198797, 198798, 198799, 198800}) {
            assertTrue(n + " is expandable", Playlist.isExpandable(app,
                    array(n, "types"), array(n, "files")));
        }
        // The served list holds a relative entry titled by its #EXTINF line and an absolute entry
        // whose #EXTINF title is empty; BASE becomes the server's URL when the list is requested.
        String base = serve("/kicau/daftar.m3u", "#EXTM3U\n#EXTINF:90,Kacer Jawa\nkacer.mp3\n\n"
                + "#EXTINF:-1,\nBASE/lain/murai.ogg\n");
        // The type "playlist" marks the second entry to be downloaded and expanded, while "asset"
        // keeps the first entry as a bundled file.
        Playlist list = new Playlist.PlaylistExpander("Audio198795/playlist_4", K + "Audio198795")
                .expand(new String[] {"kacer_1.wav", base + "/kicau/daftar.m3u"}, new String[] {"Kacer 1", "Daftar"},
                        new String[] {"satu", "dari server"}, new String[] {"asset", "playlist"})
                .build();
        // kacer.mp3 is resolved against the list's own directory /kicau/, and the entry with an
        // empty title takes its file name, murai.ogg.
        assertEquals("[kacer_1.wav Kacer 1 ASSET, " + base + "/kicau/kacer.mp3 Kacer Jawa URL, "
                + base + "/lain/murai.ogg murai.ogg URL]", tracks(list));
        // Tracks from an expanded list carry the description of the entry they came from.
        assertEquals("dari server", list.getItem(2).description);

        // The server has no context for this path, so the fetch fails and build returns null
        // instead of a partial list.
        assertNull(new Playlist.PlaylistExpander("Audio198795/playlist_4", K + "Audio198795")
                .expand(new String[] {base + "/hilang.m3u"}, new String[] {"Hilang"}, new String[] {""},
                        new String[] {"playlist"})
                .build());
    }

    @Test
    public void cancelStopsAnExpansionUnderWayAndTheManagersLaterJobs() throws Exception {
        // asked opens once the first line is out, answer lets the handler send the second line,
        // and close lets the handler end so the server can stop.
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        final CountDownLatch close = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pelan.m3u", exchange -> {
            // A length of 0 makes the response chunked, with no end known in advance, so the
            // reader cannot finish until the stream is closed.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write("#EXTM3U\nsatu.mp3\n".getBytes("UTF-8"));
                out.flush();
                asked.countDown();
                answer.await();
                // One more line, then the list stays open: only the cancel flag ends the read.
                out.write("dua.mp3\n".getBytes("UTF-8"));
                out.flush();
                close.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.close();
        });
        server.start();
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio198797/playlist_6", "");
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pelan.m3u";
        // Expansion blocks on the open stream, so it runs on its own thread while this thread
        // cancels it.
        Thread worker = new Thread(() -> expander.expand(new String[] {url}, new String[] {"Pelan"},
                new String[] {""}, new String[] {"playlist"}));
        worker.start();
        try {
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            assertTrue(expander.isRunning());
            // The cancel flag is set before the second line is let through, so the expander sees
            // it while still reading; without it the read would wait on close.
            expander.cancel();
            answer.countDown();
            // The join is bounded, so a cancel that fails makes the test fail rather than hang.
            worker.join(10000);
            assertFalse(worker.isAlive());
            assertNull(expander.build());
        } finally {
            // Released in finally so the handler thread ends and stopServer does not wait on it.
            close.countDown();
        }

        String p = listen("Audio198800");
        Audio198800_PlaylistManager manager = newManager(Audio198800_PlaylistManager.class);
        // CANCEL arrives through onStartCommand, as it would ahead of queued jobs; the later
        // EXPAND and LOAD on the same manager are both refused.
        manager.onStartCommand(new Intent(p + "action.CANCEL", null, app, Audio198800_PlaylistManager.class), 0, 1);
        // The held playlist supplies the PLAYLIST_ID that the error broadcast carries.
        Audio198800_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio198800/playlist_9", "").build());
        manager.onHandleIntent(new Intent(p + "action.EXPAND", null, app, Audio198800_PlaylistManager.class));
        Intent error = broadcasts().get(0);
        assertEquals(p + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(E + "STATUS"));
        assertEquals("Audio198800/playlist_9", error.getStringExtra(E + "PLAYLIST_ID"));
        // The cancel still holds for the next job: loading is refused with CANCELLED_LOADING,
        // which readStatus also returns.
        manager.onHandleIntent(Audio198800_PlaylistManager.createLoadIntent(app, "Audio198800_playlist.json"));
        assertEquals("CANCELLED_LOADING", broadcasts().get(0).getStringExtra(E + "STATUS"));
        assertEquals(PlaylistState.CANCELLED_LOADING, Audio198800_PlaylistManager.readStatus(app));
    }

    @Test
    public void everyManagerHandsTheServiceItsExpandedListAndReportsAnEarlierCancelOnce() throws Exception {
        // One AudioService is used for every screen, so each pass checks that the manager replaces
        // whatever list the service already holds.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        for (int i = 0; i < Host.SCREENS.length; i++) {
            String n = Host.SCREENS[i];
            int number = Integer.parseInt(n);
            String p = listen("Audio" + n);
            // Each manager class is found by name, and onHandleIntent is reached by reflection
            // because it is protected on IntentService.
            Class<? extends IntentService> type = Class.forName(K + "Audio" + n + "_PlaylistManager")
                    .asSubclass(IntentService.class);
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            Intent expand = new Intent(p + "action.EXPAND", null, app, type)
                    .putExtra(E + "FILES_RES_ID", array(number, "files")).putExtra(E + "TITLES_RES_ID", array(number, "titles"))
                    .putExtra(E + "DESCRIPTIONS_RES_ID", array(number, "descriptions"))
                    .putExtra(E + "TRACK_TYPES_RES_ID", array(number, "types"));
            // i numbers the playlist, so every pass uses a distinct id, such as
            // Audio198787/playlist_0 for row 0.
            Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander("Audio" + n + "/playlist_" + i, K + "Audio" + n);
            shell.currentIndex = 0;
            Playlist base = shell.build();
            // Host.heldPlaylist returns the manager's static playlist field, and a null receiver
            // sets and reads that static value.
            Field current = Host.heldPlaylist(n);
            current.set(null, base);

            // A manager that was sent CANCEL must answer EXPAND with exactly one broadcast,
            // CANCELLED_EXPANDING.
            IntentService cancelled = newManager(type);
            cancelled.onStartCommand(new Intent(p + "action.CANCEL", null, app, type), 0, 1);
            handle.invoke(cancelled, expand);
            List<Intent> got = broadcasts();
            assertEquals(n + " reports once", 1, got.size());
            assertEquals("CANCELLED_EXPANDING", got.get(0).getStringExtra(E + "STATUS"));

            // The service is given the shell first; a fresh, uncancelled manager then expands it,
            // and the service must end up holding the very object the manager holds.
            audio.get().setPlaylist(base);
            handle.invoke(newManager(type), expand);
            assertEquals(p + "broadcast.PLAYLIST_EXPANDED", broadcasts().get(0).getAction());
            assertSame(n + " hands over the expanded list", current.get(null), audio.get().getPlaylist());
            // Cleared so the next screen and the next test start with no held list.
            current.set(null, null);
        }
        audio.destroy();
    }

    /**
     * Registers for the manager's broadcasts as the screens do; returns its action prefix.
     */
    private String listen(String screen) {
        // For example, listen("Audio198792") returns
        // com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager., to which action.X or
        // broadcast.X is added.
        String prefix = K + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A filter must list every category an intent carries to match it, so adding this one also
        // lets broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return prefix;
    }

    /**
     * The broadcasts sent since the last call.
     */
    private List<Intent> broadcasts() {
        // LocalBroadcastManager delivers on the main looper, so running it first is what fills
        // received.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> got = new ArrayList<>(received);
        received.clear();
        return got;
    }

    private <T extends android.app.Service> T newManager(Class<T> manager) {
        // Only create runs here; the tests then call onHandleIntent themselves, on the test
        // thread, instead of going through the service's worker.
        return Robolectric.buildService(manager).create().get();
    }

    private int array(int screen, String part) {
        // For example, array(198792, "files") looks up R.array.Audio198792_track_files; a name
        // with no array gives 0.
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + part, "array", app.getPackageName());
    }

    /**
     * Starts the test server with one text file, BASE in it standing for the server's base URL;
     * returns that URL.
     */
    private String serve(String path, String text) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, (HttpExchange exchange) -> {
            // The port is read when the request is served, after start has bound it.
            byte[] body = text.replace("BASE", "http://127.0.0.1:" + server.getAddress().getPort()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String tracks(Playlist list) {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            AudioItem item = list.getItem(i);
            // Each track becomes "url title source", for example "kenari_1.wav Kicau Kenari 1
            // ASSET".
            tracks.add(item.url + " " + item.title + " " + item.source);
        }
        return tracks.toString();
    }

    private static String describe(Playlist list) {
        // Joins the list's fields, then each item's url, title, description and source, with | so
        // that two lists compare as one string.
        StringBuilder text = new StringBuilder(list.id + "|" + list.title + "|" + list.folder + "|"
                + list.repeatMode + "|" + list.shuffleMode + "|" + list.currentIndex + "|" + list.currentPosition);
        for (int i = 0; i < list.size(); i++) {
            AudioItem item = list.getItem(i);
            text.append("|").append(item.url).append(",").append(item.title).append(",")
                    .append(item.description).append(",").append(item.source);
        }
        return text.toString();
    }

    private String read(String filename) throws IOException {
        try (Scanner in = new Scanner(app.openFileInput(filename), "UTF-8")) {
            // The \A delimiter makes the whole file a single token; an empty file makes next
            // throw.
            return in.useDelimiter("\\A").next();
        }
    }

    private void write(String filename, String text) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
