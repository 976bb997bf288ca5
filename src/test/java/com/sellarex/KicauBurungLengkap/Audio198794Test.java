package com.sellarex.KicauBurungLengkap;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.util.DataSource;

/**
 * The Cucak Ijo screen opened from the launcher, and the track-info path that it takes through its
 * own listener and Runnable classes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio198794Test {

    private Host host;

    @Before
    public void startHost() {
        host = new Host();
    }

    @After
    public void closeHost() {
        host.close();
    }

    private static RecyclerView rows(Audio198794 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Dialog trackInfo(Audio198794 screen, int row) {
        screen.onContextItemSelected(Host.entry(Host.rowMenu(rows(screen), row), 6));
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsExpandedPlaylistAndPlaysATappedRow() {
        Audio198794 screen = host.open(Audio198794.class, 3).get();
        assertEquals(4, rows(screen).getAdapter().getItemCount());
        rows(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Kicau Cucak Ijo 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void showsTrackInfoOfALiveStreamABundledTrackAndTheTitleOfAMissingFile() throws Exception {
        String live = host.serve("/7.html", "text/html", "<body>5,1,9,100,4,128,Pagi</body>".getBytes());
        host.givePlaylist("Audio198794", "Audio198794/playlist_3", "cucak_ijo_1.wav", "Ijo", "asset",
            live.replace("/7.html", "/stream"), "Radio", "live", "missing.wav", "Missing", "asset");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor file = host.app.getAssets().openFd("Audio198794/playlist_3/cucak_ijo_1.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(),
                file.getStartOffset(), file.getLength()), METADATA_KEY_ARTIST, "Ijo Lokal");
        }
        Audio198794 screen = host.open(Audio198794.class, 3).get();

        // The live stream's first: the host prepares a managed dialog only when it creates it.
        Dialog info = trackInfo(screen, 1);
        assertTrue(text(info, R.id.title_text).endsWith("Pagi"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Online"));
        info.dismiss();

        info = trackInfo(screen, 0);
        assertEquals("Ijo Lokal", text(info, R.id.artist_text));
        info.dismiss();

        // A bundled file that cannot be opened still gets the dialog, with its title only.
        info = trackInfo(screen, 2);
        assertTrue(info.isShowing());
        assertEquals("Missing", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }
}
