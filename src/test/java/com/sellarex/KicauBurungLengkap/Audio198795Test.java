package com.sellarex.KicauBurungLengkap;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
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
 * The Kacer screen opened from the launcher, and its own track-info path: the detached listeners
 * that it now creates where its inline callbacks stood.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio198795Test {

    private Host host;

    @Before
    public void startHost() {
        host = new Host();
    }

    @After
    public void closeHost() {
        host.close();
    }

    private static RecyclerView rows(Audio198795 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void showTrackInfo(Audio198795 screen, int row) {
        screen.onContextItemSelected(Host.entry(Host.rowMenu(rows(screen), row), 6));
        host.settle();
    }

    @Test
    public void opensItsExpandedPlaylistFromTheLauncherAndPlaysATappedRow() {
        Audio198795 screen = host.open(Audio198795.class, 4).get();
        assertEquals(5, rows(screen).getAdapter().getItemCount());
        rows(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Kicau Kacer 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void showsALiveStreamsStatusABundledTracksTagsAndItsOwnErrorForAMissingFile() throws Exception {
        String live = host.serve("/7.html", "text/html", "<body>5,1,9,100,4,128,Murai Pagi</body>".getBytes());
        host.givePlaylist("Audio198795", "Audio198795/playlist_4", "kacer_1.wav", "Kacer", "asset",
            live.replace("/7.html", "/stream"), "Radio", "live", "missing.wav", "Missing", "asset");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor file = host.app.getAssets().openFd("Audio198795/playlist_4/kacer_1.wav")) {
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Kacer Lokal");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Masteran");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
        }
        Audio198795 screen = host.open(Audio198795.class, 4).get();

        // A good status is shown, and its title is not kept as the url known to be bad.
        showTrackInfo(screen, 1);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(text(info, R.id.title_text).endsWith("Murai Pagi"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Online"));
        assertNull(screen.lastBadHtml);
        info.dismiss();

        // A bundled track's tags reach the dialog (the inline callback only closed the wait).
        showTrackInfo(screen, 0);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Kacer Lokal", text(info, R.id.artist_text));
        assertEquals("Masteran", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        info.dismiss();

        showTrackInfo(screen, 2);
        assertEquals("Error getting track info", ShadowToast.getTextOfLatestToast());
    }
}
