/*
 * Runs the Audio198799 screen for playlist 8 through a first launch and a second launch after the
 * first is destroyed. The first launch expands the playlist into five rows and leaves its status
 * SAVED. A tapped third row plays as Kicau Jalak Suren 3, and track info shows the artist and year
 * planted on the first asset. The later launch must start LOAD without EXPAND and show the same
 * five rows.
 */
package com.sellarex.KicauBurungLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The screen written for Audio198799_PlaylistManager, opened from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio198799Test {

    /**
     * The LOAD and EXPAND actions checked below are this prefix plus their suffix, compared as
     * exact strings.
     */
    private static final String PREFIX = "com.sellarex.KicauBurungLengkap.Audio198799.PlaylistManager.";

    @Rule
    public final Host host = new Host();

    @Test
    public void expandsSavesPlaysShowsTrackInfoAndLoadsTheSavedListLater() throws Exception {
        host.tag("Audio198799/playlist_8/jalak_suren_1.wav", "Jalak Suren", "Ngoceh", "2022");
        ActivityController<Audio198799> first = host.open(Audio198799.class, 8);
        RecyclerView rows = Host.rows(first.get());
        assertEquals(5, rows.getAdapter().getItemCount());
        assertEquals(PlaylistState.SAVED, Audio198799_PlaylistManager.readStatus(first.get()));

        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.settle();
        assertEquals("Kicau Jalak Suren 3", host.audioService.getNowPlayingText());

        Dialog info = host.trackInfo(first.get(), 0);
        assertEquals("Jalak Suren", Host.text(info, R.id.artist_text));
        assertEquals("2022", Host.text(info, R.id.year_text));
        first.pause().stop().destroy();

        // Only actions started after this point count toward the checks on the second launch.
        host.started.clear();
        ActivityController<Audio198799> later = host.open(Audio198799.class, 8);
        assertTrue(host.started.contains(PREFIX + "action.LOAD"));
        assertFalse(host.started.contains(PREFIX + "action.EXPAND"));
        assertEquals(5, Host.rows(later.get()).getAdapter().getItemCount());
    }
}
