package com.sellarex.KicauBurungLengkap;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;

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
 * The Kicau Trucukan screen from the launcher: its playlist plays, and its track info goes
 * through its own listener and Runnable classes (Audio198800$16 to $18).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio198800Test {

    private Host host;

    @Before
    public void startHost() {
        host = new Host();
    }

    @After
    public void closeHost() {
        host.close();
    }

    private static RecyclerView rows(Audio198800 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void trackInfo(Audio198800 screen, int row) {
        screen.onContextItemSelected(Host.entry(Host.rowMenu(rows(screen), row), 6));
        host.settle();
    }

    @Test
    public void opensItsExpandedPlaylistAndPlaysATappedRow() {
        Audio198800 screen = host.open(Audio198800.class, 9).get();
        assertEquals(4, rows(screen).getAdapter().getItemCount());
        rows(screen).findViewHolderForAdapterPosition(2).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Kicau Trucukan 3", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void showsTagsOfABundledTrackAndRemembersALiveStreamWithoutStatus() throws Exception {
        // The stream's server has no status page.
        String live = host.serve("/stream", "audio/mpeg", new byte[1]);
        host.givePlaylist("Audio198800", "Audio198800/playlist_9", "trucukan_1.wav", "Trucukan", "asset",
            live, "Radio", "live");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor file = host.app.getAssets().openFd("Audio198800/playlist_9/trucukan_1.wav")) {
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Trucukan Lokal");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
        }
        Audio198800 screen = host.open(Audio198800.class, 9).get();

        trackInfo(screen, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Trucukan Lokal", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("Trucukan", text(info, R.id.description_text));
        info.dismiss();

        trackInfo(screen, 1);
        assertEquals(live, screen.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();

        // A remembered stream is not asked again: title and description only, the tags of the
        // earlier track cleared.
        trackInfo(screen, 1);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals("Radio", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
