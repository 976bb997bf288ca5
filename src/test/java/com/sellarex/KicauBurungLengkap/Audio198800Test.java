/*
 * Checks the Kicau Trucukan screen for playlist 9: four rows on launch, a tapped third row
 * playing, and track info over a two-row playlist. The asset row shows its planted artist and
 * year, with its title as the description. The stream has no status page and is stored in
 * lastBadUrl after its first ask. A second ask for it shows title and description only, with the
 * artist and status views hidden even though the asset's tags were shown just before.
 */
package com.sellarex.KicauBurungLengkap;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Kicau Trucukan screen from the launcher: its playlist plays, and its track info goes
 * through its own listener and Runnable classes (Audio198800TrackFetchListener,
 * Audio198800TrackInfoListener and Audio198800ShowTrackInfoRunnable).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio198800Test {

    @Rule
    public final Host host = new Host();

    @Test
    public void opensItsExpandedPlaylistAndPlaysATappedRow() {
        Audio198800 screen = host.open(Audio198800.class, 9).get();
        assertEquals(4, Host.rows(screen).getAdapter().getItemCount());
        Host.rows(screen).findViewHolderForAdapterPosition(2).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Kicau Trucukan 3", Host.text(screen, R.id.track_title));
    }

    @Test
    public void showsTagsOfABundledTrackAndRemembersALiveStreamWithoutStatus() throws Exception {
        // The stream's server has no status page.
        String live = host.serve("/stream", "audio/mpeg", new byte[1]);
        // The stream row uses the served URL exactly as returned, and only one byte of audio is
        // served behind it.
        host.givePlaylist("Audio198800", "Audio198800/playlist_9", "trucukan_1.wav", "Trucukan", "asset",
            live, "Radio", "live");
        host.tag("Audio198800/playlist_9/trucukan_1.wav", "Trucukan Lokal", null, "2024");
        Audio198800 screen = host.open(Audio198800.class, 9).get();

        Dialog info = host.trackInfo(screen, 0);
        assertEquals("Trucukan Lokal", Host.text(info, R.id.artist_text));
        assertEquals("2024", Host.text(info, R.id.year_text));
        assertEquals("Trucukan", Host.text(info, R.id.description_text));
        info.dismiss();

        // This first stream ask is not read from a returned dialog. lastBadUrl is checked first,
        // and then the latest dialog is dismissed by hand.
        host.trackInfo(screen, 1);
        assertEquals(live, screen.lastBadUrl);
        ShadowDialog.getLatestDialog().dismiss();

        // A remembered stream is not asked again: title and description only, the tags of the
        // earlier track cleared.
        info = host.trackInfo(screen, 1);
        // Title and description both show Radio because, per this playlist, the description falls
        // back to the row title.
        assertEquals("Radio", Host.text(info, R.id.title_text));
        assertEquals("Radio", Host.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
