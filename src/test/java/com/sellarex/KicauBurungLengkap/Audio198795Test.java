/*
 * Checks the Kacer screen for playlist 4: five rows on launch and a tapped second row playing as
 * Kicau Kacer 2. Track info is then checked over a supplied three-row playlist. A stream whose
 * status page parses shows Online and the status title and leaves lastBadUrl null. A tagged asset
 * shows artist, album and year. The missing asset, unlike on the Audio198794 screen, ends in an
 * error toast instead of a title-only dialog.
 */
package com.sellarex.KicauBurungLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The Kacer screen opened from the launcher, and its own track-info path: the detached listeners
 * that it now creates where its inline callbacks stood.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio198795Test {

    @Rule
    public final Host host = new Host();

    @Test
    public void opensItsExpandedPlaylistFromTheLauncherAndPlaysATappedRow() {
        Audio198795 screen = host.open(Audio198795.class, 4).get();
        assertEquals(5, Host.rows(screen).getAdapter().getItemCount());
        Host.rows(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Kicau Kacer 2", Host.text(screen, R.id.track_title));
    }

    @Test
    public void showsALiveStreamsStatusABundledTracksTagsAndItsOwnErrorForAMissingFile() throws Exception {
        // The status line has the same shape as in the other screens' tests, but its last field
        // contains a space, and the endsWith check below needs both words of it.
        String live = host.serve("/7.html", "text/html", "<body>5,1,9,100,4,128,Murai Pagi</body>".getBytes());
        host.givePlaylist("Audio198795", "Audio198795/playlist_4", "kacer_1.wav", "Kacer", "asset",
            live.replace("/7.html", "/stream"), "Radio", "live", "missing.wav", "Missing", "asset");
        host.tag("Audio198795/playlist_4/kacer_1.wav", "Kacer Lokal", "Masteran", "2024");
        Audio198795 screen = host.open(Audio198795.class, 4).get();

        // A good status is shown, and its title is not kept as the url known to be bad.
        Dialog info = host.trackInfo(screen, 1);
        assertTrue(Host.text(info, R.id.title_text).endsWith("Murai Pagi"));
        assertTrue(Host.text(info, R.id.shoutcast_text).startsWith("Online"));
        assertNull(screen.lastBadUrl);
        info.dismiss();

        // A bundled track's tags reach the dialog (the inline callback only closed the wait).
        info = host.trackInfo(screen, 0);
        assertEquals("Kacer Lokal", Host.text(info, R.id.artist_text));
        assertEquals("Masteran", Host.text(info, R.id.album_text));
        assertEquals("2024", Host.text(info, R.id.year_text));
        info.dismiss();

        // No dialog is checked for this row; the outcome is read from the text of the most recent
        // toast.
        host.trackInfo(screen, 2);
        assertEquals("Error getting track info", ShadowToast.getTextOfLatestToast());
    }
}
