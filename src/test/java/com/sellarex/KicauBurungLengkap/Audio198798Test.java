/*
 * Tests the playlist 7 screen. A tapped row plays, and after a one-second pause and a resume the
 * current-time view stays visible across four 300 ms steps. Track info is checked over a supplied
 * four-row playlist: a stream with a parseable status page, a stream whose local server has no
 * handler for any path, a tagged asset and a missing asset. After these, showDialog(3) with
 * nothing to look up must end in a toast. The silent server is created here and stopped in
 * finally, so its port is released even when an assertion fails.
 */
package com.sellarex.KicauBurungLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;

/**
 * The Audio198798 screen from the launcher, and where it differs from Audio198792: its own
 * track-info listeners (Audio198798TrackFetchListener, Audio198798TrackInfoListener,
 * Audio198798ShowTrackInfoRunnable, Audio198798ErrorRunnable) and its time blink, which must end
 * when playing resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio198798Test {

    @Rule
    public final Host host = new Host();

    @Test
    public void opensPlaysATappedRowAndStopsBlinkingTheTimeOnResume() {
        Audio198798 screen = host.open(Audio198798.class, 7).get();
        assertEquals(4, Host.rows(screen).getAdapter().getItemCount());
        Host.rows(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Kicau Anis Merah 2", Host.text(screen, R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        // Reading after each 300 ms step, rather than once at the end, would catch the view hidden
        // at any of four points over 1.2 s of playing.
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        }
    }

    @Test
    public void showsTrackInfoThroughItsOwnListeners() throws Exception {
        String live = host.serve("/7.html", "text/html", "<body>5,1,9,100,4,128,Anis Pagi</body>".getBytes());
        // A stream whose server has no status page.
        HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        silent.start();
        String silentStream = "http://127.0.0.1:" + silent.getAddress().getPort() + "/stream";
        try {
            host.givePlaylist("Audio198798", "Audio198798/playlist_7", live.replace("/7.html", "/stream"), "Radio", "live",
                silentStream, "Radio Diam", "live", "anis_merah_1.wav", "Anis", "asset", "missing.wav", "Missing", "asset");
            host.tag("Audio198798/playlist_7/anis_merah_1.wav", "Anis Lokal", null, null);
            Audio198798 screen = host.open(Audio198798.class, 7).get();

            // The host prepares a managed dialog only when it creates it: the live stream's first.
            Dialog info = host.trackInfo(screen, 0);
            assertTrue(Host.text(info, R.id.title_text).endsWith("Anis Pagi"));
            // As this expected text shows, the listener counts 5 and 4 come from the first and
            // fifth comma fields of the served body.
            assertTrue(Host.text(info, R.id.shoutcast_text).startsWith("Online\nListeners: 5 (4 unique)"));
            info.dismiss();

            // A stream without status is remembered; its next lookup shows the title at once.
            host.trackInfo(screen, 1);
            assertEquals(silentStream, screen.lastBadUrl);
            // The first ask for the silent stream is not checked through a returned dialog, so the
            // latest shown dialog is dismissed by hand before the second ask.
            ShadowDialog.getLatestDialog().dismiss();
            info = host.trackInfo(screen, 1);
            // The remembered stream shows its own title, and its status text is hidden.
            assertEquals("Radio Diam", Host.text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            info.dismiss();

            host.trackInfo(screen, 2);
            assertEquals("Anis Lokal", Host.text(ShadowDialog.getLatestDialog(), R.id.artist_text));
            ShadowDialog.getLatestDialog().dismiss();

            // A bundled file that cannot be opened still gets its title and description.
            info = host.trackInfo(screen, 3);
            assertEquals("Missing", Host.text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            info.dismiss();

            // The wait dialog with no track to look up goes away with a notice.
            screen.showDialog(3);
            host.settle();
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        } finally {
            // stop(0) closes the server without waiting for open exchanges to finish.
            silent.stop(0);
        }
    }
}
