/*
 * Covers the playlist 6 screen in four tests that share one Host rule. The first launches the
 * screen and plays a tapped row. The second checks that the current-time view blinks only while
 * paused. The third checks that a downloaded remote row stays cached when the network changes from
 * Wi-Fi to mobile across a stop and restart. The fourth checks track info for a stream whose
 * status page is plain HTML and for a tagged asset. The blink test advances the paused main looper
 * by fixed steps, so each visibility read falls at a known time.
 */
package com.sellarex.KicauBurungLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The screen of playlist 6, opened from the launcher: playback, and where its code goes its own
 * way: the track info through its own listener classes, and the time that blinks while paused.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio198797Test {

    @Rule
    public final Host host = new Host();

    @Test
    public void opensItsExpandedPlaylistAndPlaysATappedRow() {
        Audio198797 screen = host.open(Audio198797.class, 6).get();
        assertEquals(5, Host.rows(screen).getAdapter().getItemCount());
        Host.rows(screen).findViewHolderForAdapterPosition(2).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Kicau Cendet 3", Host.text(screen, R.id.track_title));
    }

    @Test
    public void blinksTheTimeWhilePausedOnly() {
        Audio198797 screen = host.open(Audio198797.class, 6).get();
        View time = screen.findViewById(R.id.time_current);
        Host.rows(screen).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        // Right after the pause the time is hidden, and within 500 ms on the main looper it must
        // be visible again.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        // The second click resumes playing. Idling 1500 ms covers several of the 500 ms steps seen
        // above, so a blink still running would be caught, and the view must end visible.
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void keepsADownloadedTrackCachedOnMobileData() throws Exception {
        // The network is Wi-Fi during the download and mobile only after it, so the final check is
        // about keeping a file that is already cached.
        host.network(ConnectivityManager.TYPE_WIFI);
        String song = host.serve("/song.mp3", "audio/mpeg", new byte[4000]);
        host.givePlaylist("Audio198797", "Audio198797/playlist_6", "cendet_1.wav", "Cendet", "asset", song, "Remote", "url");
        ActivityController<Audio198797> run = host.open(Audio198797.class, 6);
        // Right after row action 12 on row 1, the remote song, the cache service must already
        // report the song as cached.
        host.rowAction(run.get(), 1, 12);
        assertTrue(host.cacheService.isCached(song));
        run.pause().stop();

        host.network(ConnectivityManager.TYPE_MOBILE);
        // Back on screen, the rows' cache states are brought in line with the files.
        run.restart().resume();
        host.settle();
        assertTrue(host.cacheService.isCached(song));
    }

    @Test
    public void showsTrackInfoThroughItsOwnListenersAndRemembersABadStatusPage() throws Exception {
        String page = host.serve("/7.html", "text/html", "<html>Not a status page</html>".getBytes());
        String stream = page.replace("/7.html", "/stream");
        host.givePlaylist("Audio198797", "Audio198797/playlist_6", "cendet_1.wav", "Cendet", "asset",
            stream, "Radio", "live");
        host.tag("Audio198797/playlist_6/cendet_1.wav", "Cendet Lokal", "Masteran", "2023");
        Audio198797 screen = host.open(Audio198797.class, 6).get();

        // A page that is not a status page shows the title alone, and its stream is remembered so
        // that the next ask shows the title without looking the page up again. (The live stream's
        // first: the host prepares a managed dialog only when it creates it.)
        for (int ask = 0; ask < 2; ask++) {
            Dialog info = host.trackInfo(screen, 1);
            assertEquals("Radio", Host.text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            // lastBadUrl still holds the stream after the second ask, so a repeated ask does not
            // clear it.
            assertEquals(stream, screen.lastBadUrl);
            info.dismiss();
        }

        // The tagged asset asked afterwards still gets artist, album and year, so remembering the
        // bad stream does not affect other rows.
        Dialog info = host.trackInfo(screen, 0);
        assertEquals("Cendet Lokal", Host.text(info, R.id.artist_text));
        assertEquals("Masteran", Host.text(info, R.id.album_text));
        assertEquals("2023", Host.text(info, R.id.year_text));
    }
}
