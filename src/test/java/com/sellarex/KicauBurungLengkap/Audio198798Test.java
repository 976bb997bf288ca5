package com.sellarex.KicauBurungLengkap;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;

/**
 * The Audio198798 screen from the launcher, and where it differs from Audio198792: its own
 * track-info listeners (ChkAvail, DisplayTrackInfo, DisplayTitleOnly, TrackInfoUnavailable) and
 * its time blink, which must end when playing resumes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio198798Test {

    private Host host;

    @Before
    public void startHost() {
        host = new Host();
    }

    @After
    public void closeHost() {
        host.close();
    }

    private static RecyclerView rows(Audio198798 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void trackInfo(Audio198798 screen, int row) {
        screen.onContextItemSelected(Host.entry(Host.rowMenu(rows(screen), row), 6));
        host.settle();
    }

    @Test
    public void opensPlaysATappedRowAndStopsBlinkingTheTimeOnResume() {
        Audio198798 screen = host.open(Audio198798.class, 7).get();
        assertEquals(4, rows(screen).getAdapter().getItemCount());
        rows(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Kicau Anis Merah 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        screen.findViewById(R.id.pause).performClick();
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        }
    }

    @Test
    public void showsTrackInfoThroughItsOwnListeners() throws Exception {
        String live = host.serve("/7.html", "text/html", "<body>5,1,9,100,4,128,Anis Pagi</body>".getBytes());
        // A stream whose server has no status page.
        HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        silent.start();
        String silentStream = "http://127.0.0.1:" + silent.getAddress().getPort() + "/stream";
        try {
            host.givePlaylist("Audio198798", "Audio198798/playlist_7", live.replace("/7.html", "/stream"), "Radio", "live",
                silentStream, "Radio Diam", "live", "anis_merah_1.wav", "Anis", "asset", "missing.wav", "Missing", "asset");
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            try (AssetFileDescriptor file = host.app.getAssets().openFd("Audio198798/playlist_7/anis_merah_1.wav")) {
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength()), METADATA_KEY_ARTIST, "Anis Lokal");
            }
            Audio198798 screen = host.open(Audio198798.class, 7).get();

            // The host prepares a managed dialog only when it creates it: the live stream's first.
            trackInfo(screen, 0);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(text(info, R.id.title_text).endsWith("Anis Pagi"));
            assertTrue(text(info, R.id.shoutcast_text).startsWith("Online\nListeners: 5 (4 unique)"));
            info.dismiss();

            // A stream without status is remembered; its next lookup shows the title at once.
            trackInfo(screen, 1);
            assertEquals(silentStream, screen.lastBadHtml);
            ShadowDialog.getLatestDialog().dismiss();
            trackInfo(screen, 1);
            info = ShadowDialog.getLatestDialog();
            assertEquals("Radio Diam", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            info.dismiss();

            trackInfo(screen, 2);
            assertEquals("Anis Lokal", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
            ShadowDialog.getLatestDialog().dismiss();

            // A bundled file that cannot be opened still gets its title and description.
            trackInfo(screen, 3);
            info = ShadowDialog.getLatestDialog();
            assertEquals("Missing", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            info.dismiss();

            // The wait dialog with no track to look up goes away with a notice.
            screen.showDialog(3);
            host.settle();
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        } finally {
            silent.stop(0);
        }
    }
}
