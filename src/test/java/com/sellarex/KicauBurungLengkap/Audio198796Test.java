package com.sellarex.KicauBurungLengkap;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Kicau Pleci screen opened from the launcher, and its own track-info path through its
 * detached listener and Runnable classes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio198796Test {

    private Host host;

    @Before
    public void startHost() {
        host = new Host();
    }

    @After
    public void closeHost() {
        host.close();
    }

    private static RecyclerView rows(Audio198796 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Picks the row's Track info entry; returns the dialog it leads to. */
    private Dialog trackInfo(Audio198796 screen, int row) {
        screen.onContextItemSelected(Host.entry(Host.rowMenu(rows(screen), row), 6));
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsExpandedPlaylistAndPlaysATappedRow() {
        Audio198796 screen = host.open(Audio198796.class, 5).get();
        assertEquals(4, rows(screen).getAdapter().getItemCount());
        rows(screen).findViewHolderForAdapterPosition(2).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Kicau Pleci 3", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void showsTrackInfoThroughItsDetachedClasses() throws Exception {
        String stream = host.serve("/7.html", "text/html", "<body>no status here</body>".getBytes()).replace("/7.html", "/live");
        host.givePlaylist("Audio198796", "Audio198796/playlist_5", stream, "Radio", "live",
            "pleci_1.wav", "Pleci", "asset", "missing.wav", "Missing", "asset");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor file = host.app.getAssets().openFd("Audio198796/playlist_5/pleci_1.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(),
                file.getStartOffset(), file.getLength()), METADATA_KEY_ARTIST, "Pleci Lokal");
        }
        Audio198796 screen = host.open(Audio198796.class, 5).get();

        // A stream whose status page is not one shows its title and is remembered.
        assertEquals("Radio", text(trackInfo(screen, 0), R.id.title_text));
        assertEquals(stream, screen.lastTrackUrl);
        // Each later dialog is built afresh with the new track's fields.
        assertEquals("Pleci Lokal", text(trackInfo(screen, 1), R.id.artist_text));
        // A bundled file that cannot be opened still shows its title, with no tags.
        Dialog info = trackInfo(screen, 2);
        assertEquals("Missing", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // The remembered stream goes straight to its title, in a dialog built afresh.
        assertEquals("Radio", text(trackInfo(screen, 0), R.id.title_text));
        assertNull(screen.pendingItem);

        // The waiting dialog with nothing to look up ends in an error.
        screen.showDialog(3);
        host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
