package com.sellarex.KicauBurungLengkap;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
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

import java.time.Duration;

/**
 * The screen of playlist 6, opened from the launcher: playback, and where its code goes its own
 * way: the track info through its own listener classes, and the time that blinks while paused.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio198797Test {

    private Host host;

    @Before
    public void startHost() {
        host = new Host();
    }

    @After
    public void closeHost() {
        host.close();
    }

    private static RecyclerView rows(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void trackInfo(Activity screen, int row) {
        screen.onContextItemSelected(Host.entry(Host.rowMenu(rows(screen), row), 6));
        host.settle();
    }

    @Test
    public void opensItsExpandedPlaylistAndPlaysATappedRow() {
        Audio198797 screen = host.open(Audio198797.class, 6).get();
        assertEquals(5, rows(screen).getAdapter().getItemCount());
        rows(screen).findViewHolderForAdapterPosition(2).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Kicau Cendet 3", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void blinksTheTimeWhilePausedOnly() {
        Audio198797 screen = host.open(Audio198797.class, 6).get();
        View time = screen.findViewById(R.id.time_current);
        rows(screen).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void showsTrackInfoThroughItsOwnListenersAndRemembersABadStatusPage() throws Exception {
        String page = host.serve("/7.html", "text/html", "<html>Not a status page</html>".getBytes());
        String stream = page.replace("/7.html", "/stream");
        host.givePlaylist("Audio198797", "Audio198797/playlist_6", "cendet_1.wav", "Cendet", "asset",
            stream, "Radio", "live");
        // The host's retriever reads no WAV tags: they are given for the bundled file's bytes.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor file = host.app.getAssets().openFd("Audio198797/playlist_6/cendet_1.wav")) {
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Cendet Lokal");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Masteran");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2023");
        }
        Audio198797 screen = host.open(Audio198797.class, 6).get();

        // A page that is not a status page shows the title alone, and its stream is remembered so
        // that the next ask shows the title without looking the page up again. (The live stream's
        // first: the host prepares a managed dialog only when it creates it.)
        for (int ask = 0; ask < 2; ask++) {
            trackInfo(screen, 1);
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(stream, screen.lastBadHtml);
            info.dismiss();
        }

        trackInfo(screen, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Cendet Lokal", text(info, R.id.artist_text));
        assertEquals("Masteran", text(info, R.id.album_text));
        assertEquals("2023", text(info, R.id.year_text));
    }
}
