/*
 * Checks the Kicau Pleci screen for playlist 5: four rows on launch and a tapped third row
 * playing. Track info is then checked over a supplied playlist whose first row is a stream with an
 * unparseable status page. The stream's URL is stored in lastBadUrl on the first ask, and the
 * second ask leaves pendingItem null. The asset and missing rows asked in between check that each
 * dialog carries only its own track's fields. Last, showDialog(3) with no pending item must end in
 * an error toast.
 */
package com.sellarex.KicauBurungLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The Kicau Pleci screen opened from the launcher, and its own track-info path through its
 * detached listener and Runnable classes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio198796Test {

    @Rule
    public final Host host = new Host();

    @Test
    public void opensWithItsExpandedPlaylistAndPlaysATappedRow() {
        Audio198796 screen = host.open(Audio198796.class, 5).get();
        assertEquals(4, Host.rows(screen).getAdapter().getItemCount());
        Host.rows(screen).findViewHolderForAdapterPosition(2).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Kicau Pleci 3", Host.text(screen, R.id.track_title));
    }

    @Test
    public void showsTrackInfoThroughItsDetachedClasses() throws Exception {
        // The body holds no comma-separated status line, and the stream URL swaps /7.html for
        // /live on the same server.
        String stream = host.serve("/7.html", "text/html", "<body>no status here</body>".getBytes()).replace("/7.html", "/live");
        host.givePlaylist("Audio198796", "Audio198796/playlist_5", stream, "Radio", "live",
            "pleci_1.wav", "Pleci", "asset", "missing.wav", "Missing", "asset");
        host.tag("Audio198796/playlist_5/pleci_1.wav", "Pleci Lokal", null, null);
        Audio198796 screen = host.open(Audio198796.class, 5).get();

        // A stream whose status page is not one shows its title and is remembered.
        assertEquals("Radio", Host.text(host.trackInfo(screen, 0), R.id.title_text));
        assertEquals(stream, screen.lastBadUrl);
        // Each later dialog is built afresh with the new track's fields.
        assertEquals("Pleci Lokal", Host.text(host.trackInfo(screen, 1), R.id.artist_text));
        // A bundled file that cannot be opened still shows its title, with no tags.
        Dialog info = host.trackInfo(screen, 2);
        assertEquals("Missing", Host.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // The remembered stream goes straight to its title, in a dialog built afresh.
        assertEquals("Radio", Host.text(host.trackInfo(screen, 0), R.id.title_text));
        // This is checked just before showDialog(3) below, whose error path depends on there being
        // nothing left to look up.
        assertNull(screen.pendingItem);

        // The waiting dialog with nothing to look up ends in an error.
        screen.showDialog(3);
        host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
