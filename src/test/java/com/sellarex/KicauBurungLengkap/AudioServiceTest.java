/*
 * Drives AudioService through the same binder, playlist hand-over and command intents that the
 * screens use, then checks what it broadcasts, opens and shows. Setup makes every MediaPlayer
 * source last one second and records each source opened. It registers a local receiver that
 * collects the service's state, text, track and error broadcasts, and takes the service instance
 * out of its binder. Robolectric only records started services, so deliverStarts feeds them to
 * that instance and idles the main looper. Broadcasts have therefore reached heard before any
 * assertion reads them.
 */
package com.sellarex.KicauBurungLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService as the screens drive it: bound through its binder, handed a list, commanded by
 * intents; MediaPlayer is Robolectric's, given one second of media for each source.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * K prefixes every action and extra name. PREFIX is the playlist manager's prefix, used for
     * its LOAD action and its PLAYLIST_LOADED broadcast.
     */
    private static final String K = "com.sellarex.KicauBurungLengkap.";
    private static final String PREFIX = K + "Audio198792.PlaylistManager.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order received. Tests clear it so that an assertion counts only the
     * broadcasts of the commands that follow.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Every source the shadow player was asked about, in order, so opened.get(0) is the first
     * source prepared since setup or the last clear.
     */
    private final List<DataSource> opened = new ArrayList<>();
    /**
     * Started intents whose component is not AudioService, such as the playlist manager's LOAD.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    private HttpServer server;
    /**
     * The instance read out of the binder. All direct calls and every onStartCommand go to it.
     */
    private AudioService service;

    @Before
    public void bindAsAScreen() throws IOException {
        // Port 0 lets the system choose a free port, and url reads it back. No context is created
        // on this server; its port only gives the track URLs an address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // MediaInfo(1000, 0) means a duration of 1000 ms and no preparation delay. PLAY therefore
        // reaches Playing on one idle, and playToTheEnd's one second reaches the end of the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // An intent's categories must all be in the filter, so CATEGORY_DEFAULT is added to match
        // broadcasts that carry it.
        IntentFilter filter = new IntentFilter(K + "broadcast.STATE_CHANGED");
        filter.addAction(K + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(K + "broadcast.TRACK_CHANGED");
        filter.addAction(K + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        // The same START intent, with PLAYER_TYPE 0, both builds the service and binds to it.
        Intent start = new Intent(K + "audio.action.START", null, app, AudioService.class)
                .putExtra(K + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // Goes through the binder's serviceRef as a bound screen does, and casts the result back
        // to AudioService.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Playlist playlist(int tracks) {
        Playlist list = new Playlist();
        list.id = "Audio198792/playlist_1";
        list.title = K + "Audio198792";
        for (int i = 0; i < tracks; i++) {
            // Each track is a URL titled "Track i" with an empty third field. The list's title is
            // what the notification's content intent names as the screen class.
            list.add(new AudioItem(url("track" + i + ".mp3"), "Track " + i, "", AudioItem.TrackType.URL));
        }
        return list;
    }

    /** The hand-over and PLAY of a screen's row tap (playTrackAt). */
    private void playAsAScreen(Playlist list, int index) {
        // Sets the service's fields as a row tap does before its PLAY. The tapped row travels in
        // the TRACK_INDEX extra, not in trackIndex.
        service.setPlaylist(list);
        service.trackIndex = 0;
        service.setAutoResume(false);
        app.startService(new Intent(service.getPlayAction(), null, app, service.getClass())
                .putExtra(K + "extra.TRACK_INDEX", index).putExtra(K + "extra.PLAYER_TYPE", 0));
        // startService only records the intent, so deliverStarts is needed to run it.
        deliverStarts();
    }

    private void send(String action) {
        app.startService(new Intent(action, null, app, service.getClass()));
        deliverStarts();
    }

    /** Runs the recorded starts of AudioService, then lets the player and the broadcasts go. */
    private void deliverStarts() {
        Intent started;
        // Takes recorded starts in order until none is left, which includes starts the service
        // itself makes while handling one.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                // Runs the start on the bound instance with flags 0 and startId 1.
                service.onStartCommand(started, 0, 1);
            } else {
                otherStarts.add(started);
            }
        }
        // Runs the queued main-thread work, meaning player preparation and local broadcast
        // delivery. Without it, heard stays empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playToTheEnd() {
        // Advancing the clock by the one second each source lasts brings the current track to
        // completion, so the service's end-of-track handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * Collects the named extra from every received broadcast of the action, in arrival order, with
     * null where the extra is absent.
     */
    private List<String> heard(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().equals(K + "broadcast." + action)) {
                values.add(intent.getStringExtra(K + "extra." + extra));
            }
        }
        return values;
    }

    @Test
    public void playsATrackToItsEndAndGoesOnToTheNext() throws Exception {
        Playlist list = playlist(2);
        playAsAScreen(list, 0);

        // Both states come from the single idle because preparation has no delay.
        assertEquals(Arrays.asList("Preparing", "Playing"), heard("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("Track 0"), heard("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("Track 0", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(url("track0.mp3")), opened.get(0));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification carries four actions; the stop test below presses the one at index 3.
        assertEquals(4, notification.actions.length);
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification reopens the class named by the playlist's title and marks the intent
        // fromNotification.
        assertEquals(list.title, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        // Track 0 ends after 1000 ms. The service then moves the list to index 1 and plays Track 1
        // without any further command.
        playToTheEnd();
        assertEquals(1, list.getCurrentIndex());
        assertEquals("Track 1", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void pausesResumesMovesAndStopsByTheScreensAndTheNotificationsCommands() throws Exception {
        Playlist list = playlist(2);
        playAsAScreen(list, 0);
        heard.clear();

        // PAUSE toggles, so the second PAUSE resumes play.
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        send(service.getPauseAction());
        assertTrue(service.isPlaying());

        send(service.getNextAction());
        assertEquals(1, list.getCurrentIndex());
        assertEquals("Track 1", service.getNowPlayingText());
        send(service.getPrevAction());
        assertEquals(0, list.getCurrentIndex());
        // Pause and resume give Paused then Playing. Each of next and prev prepares again, adding
        // Preparing then Playing.
        assertEquals(Arrays.asList("Paused", "Playing", "Preparing", "Playing", "Preparing", "Playing"),
                heard("STATE_CHANGED", "STATE"));

        // The notification's stop action sends the STOP command.
        heard.clear();
        // send() on the notification's PendingIntent only records a start, which deliverStarts
        // then runs.
        shadowOf(service).getLastForegroundNotification().actions[3].actionIntent.send();
        deliverStarts();
        // Stop broadcasts an empty now-playing text and leaves the foreground with position -1 and
        // no track. The playlist stays the same object.
        assertEquals(Arrays.asList(""), heard("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(Arrays.asList("Stopped"), heard("STATE_CHANGED", "STATE"));
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertSame(list, service.getPlaylist());
    }

    @Test
    public void aTracksEndFollowsTheRepeatAndShuffleModes() {
        Playlist list = playlist(2);
        list.repeatMode = Playlist.RepeatMode.OFF;
        // Starts on the last of two tracks so that, with repeat OFF, its end stops play and leaves
        // no track.
        playAsAScreen(list, 1);
        playToTheEnd();
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playAsAScreen(list, 1);
        // Cleared after the PLAY, so only the end-of-track reopen is counted. ONE_TRACK reopens
        // track 1 once and stays at index 1.
        opened.clear();
        playToTheEnd();
        assertEquals(1, list.getCurrentIndex());
        assertEquals(Arrays.asList(DataSource.toDataSource(url("track1.mp3"))), opened);
        assertTrue(service.isPlaying());

        // Set on the service while track 1 plays. ALL_TRACKS then wraps the end of the last track
        // to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToTheEnd();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        Playlist shuffled = playlist(5);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        // Copies the shuffled order and starts at its first entry. Each of the four track ends
        // must then land on the next entry, in that order.
        List<Integer> order = new ArrayList<>(shuffled.order);
        playAsAScreen(shuffled, order.get(0));
        for (int i = 1; i < order.size(); i++) {
            playToTheEnd();
            assertEquals((int) order.get(i), shuffled.getCurrentIndex());
        }
    }

    @Test
    public void aSourceThatCannotBeOpenedIsReportedAsAnError() {
        Playlist list = playlist(2);
        // Opening that source now throws IOException. The service ends stopped and broadcasts
        // ERROR with audio_player_error formatted with the title "Track 0".
        ShadowMediaPlayer.addException(DataSource.toDataSource(url("track0.mp3")), new IOException("refused"));
        playAsAScreen(list, 0);

        assertTrue(service.isStopped());
        assertEquals(Arrays.asList(app.getString(R.string.audio_player_error, "Track 0")),
                heard("ERROR", "ERROR_MESSAGE"));
    }

    @Test
    public void aPlayForwardedFromADownloadLoadsItsPlaylistAndPlaysTheCachedFile() throws Exception {
        Playlist loaded = playlist(2);
        // An empty temporary file stands for the cached copy of track1.mp3.
        File cached = File.createTempFile("track1", ".mp3");
        Intent downloaded = new Intent(K + "AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(K + "extra.FROM_URI", url("track1.mp3"))
                .putExtra(K + "extra.TO_PATH", cached.getPath());
        // Sent before the play, so the DOWNLOADED broadcast maps track1's URL to the cached path.
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);

        // The screen's download-and-play forward, sent by the cache once the file is in.
        Intent load = new Intent(PREFIX + "action.LOAD").setClassName(app, K + "Audio198792_PlaylistManager");
        // The service holds no list yet, so the PLAY carries the playlist id, the manager prefix,
        // the title and a PendingIntent that starts the manager's LOAD.
        Intent forward = new Intent(K + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(K + "extra.TRACK_INDEX", 1)
                .putExtra(K + "extra.PLAYER_TYPE", 0)
                .putExtra(K + "extra.PLAYLIST_ID", loaded.id)
                .putExtra(K + "extra.PLAYLIST_MANAGER_PREFIX", PREFIX)
                .putExtra(K + "extra.TITLE", "Track 1")
                .putExtra(K + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The PLAY makes the service start the LOAD, which lands in otherStarts, and remain
        // stopped while it waits.
        PendingIntent.getService(app, 2, forward, PendingIntent.FLAG_IMMUTABLE).send();
        deliverStarts();
        assertEquals(PREFIX + "action.LOAD", otherStarts.get(0).getAction());
        assertTrue(service.isStopped());

        // The manager's part: the list to the service, then its broadcast.
        AudioService.onPlaylistLoaded(loaded);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(K + "PlaylistManager.extra.PLAYLIST_ID", loaded.id));
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Nothing was opened before, so the first source is the cached file's path, and play is
        // not streaming.
        assertEquals(DataSource.toDataSource(cached.getPath()), opened.get(0));
        assertFalse(service.isStreaming());
    }
}
