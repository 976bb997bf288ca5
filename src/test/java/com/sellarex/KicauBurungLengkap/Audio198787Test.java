/*
 * Checks that this screen's first open expands, saves and plays its list, and that a later open
 * loads the saved list instead of expanding it again.
 */
package com.sellarex.KicauBurungLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The screen written for Audio198787_PlaylistManager, opened from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio198787Test {

    private static final String PREFIX = "com.sellarex.KicauBurungLengkap.Audio198787.PlaylistManager.";

    @Rule
    public final Host host = new Host();

    @Test
    public void expandsSavesAndPlaysItsListAndLoadsTheSavedOneLater() {
        ActivityController<Audio198787> first = host.open(Audio198787.class, 0);
        RecyclerView rows = Host.rows(first.get());
        assertEquals(5, rows.getAdapter().getItemCount());
        // After the first open, the manager's stored status is already SAVED.
        assertEquals(PlaylistState.SAVED, Audio198787_PlaylistManager.readStatus(first.get()));
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertEquals("Kicau Murai Batu 2", host.audioService.getNowPlayingText());
        first.pause().stop().destroy();

        // Cleared so that only the service starts of the second open are checked.
        host.started.clear();
        ActivityController<Audio198787> later = host.open(Audio198787.class, 0);
        // A LOAD with no EXPAND shows that the saved list was used.
        assertTrue(host.started.contains(PREFIX + "action.LOAD"));
        assertFalse(host.started.contains(PREFIX + "action.EXPAND"));
        assertEquals(5, Host.rows(later.get()).getAdapter().getItemCount());
    }
}
