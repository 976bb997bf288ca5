/*
 * Checks the Audio198794 screen for playlist 3. A launch shows four rows, and a tapped row plays
 * with its title set and the pause button shown. Track info is then checked over a playlist the
 * test supplies: a live stream whose status page is served locally, a bundled asset with planted
 * tags, and an asset that does not exist.
 */
package com.sellarex.KicauBurungLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Cucak Ijo screen opened from the launcher, and the track-info path that it takes through its
 * own listener and Runnable classes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio198794Test {

    @Rule
    public final Host host = new Host();

    @Test
    public void opensWithItsExpandedPlaylistAndPlaysATappedRow() {
        Audio198794 screen = host.open(Audio198794.class, 3).get();
        assertEquals(4, Host.rows(screen).getAdapter().getItemCount());
        Host.rows(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Kicau Cucak Ijo 2", Host.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void showsTrackInfoOfALiveStreamABundledTrackAndTheTitleOfAMissingFile() throws Exception {
        // The served body is a comma-separated status line, and the dialog title is expected to
        // end with its last field, Pagi. The stream row's URL is built by swapping /7.html for
        // /stream on the same server.
        String live = host.serve("/7.html", "text/html", "<body>5,1,9,100,4,128,Pagi</body>".getBytes());
        // Rows are given as triples of file or URL, title and kind (asset or live). This gives
        // three rows in order: index 0 is the tagged asset, index 1 the stream and index 2 the
        // missing asset.
        host.givePlaylist("Audio198794", "Audio198794/playlist_3", "cucak_ijo_1.wav", "Ijo", "asset",
            live.replace("/7.html", "/stream"), "Radio", "live", "missing.wav", "Missing", "asset");
        host.tag("Audio198794/playlist_3/cucak_ijo_1.wav", "Ijo Lokal", null, null);
        Audio198794 screen = host.open(Audio198794.class, 3).get();

        // The live stream's first: the host prepares a managed dialog only when it creates it.
        Dialog info = host.trackInfo(screen, 1);
        assertTrue(Host.text(info, R.id.title_text).endsWith("Pagi"));
        assertTrue(Host.text(info, R.id.shoutcast_text).startsWith("Online"));
        info.dismiss();

        info = host.trackInfo(screen, 0);
        assertEquals("Ijo Lokal", Host.text(info, R.id.artist_text));
        info.dismiss();

        // A bundled file that cannot be opened still gets the dialog, with its title only.
        info = host.trackInfo(screen, 2);
        // The dialog must still be showing and not replaced by an error notice, and artist_text is
        // hidden because no tags could be read.
        assertTrue(info.isShowing());
        assertEquals("Missing", Host.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }
}
