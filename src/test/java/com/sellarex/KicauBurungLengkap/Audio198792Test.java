/*
 * Drives the screen through Robolectric, with a rule that exposes the app, the audio and cache
 * services and the started service actions. The tests check views, service states, toasts and
 * started intents. Each action is followed by host.settle() before anything is asserted. Tests
 * that span two runs destroy the first activity and open a new one, so only what was stored
 * carries over.
 */
package com.sellarex.KicauBurungLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The jobs of the first audio screen, each run as a user runs it: the launcher opens the screen,
 * the user taps its rows, buttons, menu and row menus.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio198792Test {

    @Rule
    public final Host host = new Host();

    /**
     * Every click is followed by a settle before the caller asserts.
     */
    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /**
     * The options menu belongs to the toolbar, so its items are looked up there.
     */
    private static Menu options(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Calls onOptionsItemSelected directly, as a menu tap would, and then settles.
     */
    private void select(Activity screen, int id) {
        screen.onOptionsItemSelected(options(screen).findItem(id));
        host.settle();
    }

    @Test
    public void opensWithItsExpandedPlaylistAndLoadsTheSavedOneLater() {
        ActivityController<Audio198792> first = host.open(Audio198792.class, 1);
        // The bundled M3U, the list's second entry, gives the second and third tracks.
        assertEquals(4, Host.rows(first.get()).getAdapter().getItemCount());
        assertEquals("Kicau Kenari 3", ((PlaylistAdapter) Host.rows(first.get()).getAdapter()).getItem(2).title);
        assertTrue(host.app.getFileStreamPath("Audio198792_playlist.json").exists());
        first.pause().stop().destroy();

        // Cleared so that only the second open's service starts are checked.
        host.started.clear();
        ActivityController<Audio198792> later = host.open(Audio198792.class, 1);
        assertTrue(host.started.contains("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.action.LOAD"));
        assertFalse(host.started.contains("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.action.EXPAND"));
        assertEquals(4, Host.rows(later.get()).getAdapter().getItemCount());
    }

    @Test
    public void playsATappedRowAndTheControlsFollowTheService() {
        Audio198792 screen = host.open(Audio198792.class, 1).get();
        // Row 1 is the second track, so "Kicau Kenari 2" becomes the title.
        Host.rows(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Kicau Kenari 2", Host.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Two seconds of main-looper time move the position to 2000 ms, shown as "0:02"; a total
        // between 10 and 11 seconds shows as "0:10".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", Host.text(screen, R.id.time_current));
        assertEquals("0:10", Host.text(screen, R.id.time_total));
    }

    @Test
    public void pausesResumesMovesSeeksAndStops() {
        Audio198792 screen = host.open(Audio198792.class, 1).get();
        // Play with nothing chosen starts the first track.
        click(screen, R.id.play);
        assertEquals("Kicau Kenari 1", host.audioService.getNowPlayingText());
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getPlaybackState());
        // The same pause button both pauses and resumes.
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        click(screen, R.id.next);
        assertEquals("Kicau Kenari 2", Host.text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Kicau Kenari 1", Host.text(screen, R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; the
        // position is checked with >= because playback keeps moving after the seek to 6000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        host.settle();
        assertTrue(host.audioService.getPosition() >= 6000);

        // Stop comes from the options menu and brings the play button back.
        select(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void keepsShuffleAndRepeatFromTheIndicatorsAndTheMenuAfterARestart() {
        ActivityController<Audio198792> first = host.open(Audio198792.class, 1);
        // The indicators toggle shuffle and repeat-one, each with a toast, and the menu then
        // switches repeat to all.
        click(first.get(), R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(first.get(), R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        select(first.get(), R.id.repeat_mode_all);
        first.pause().stop().destroy();

        // A new activity reads the modes back: both menu items are checked, and a tap on the
        // shuffle indicator now turns shuffle off.
        Audio198792 later = host.open(Audio198792.class, 1).get();
        Menu menu = options(later);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        click(later, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsAgainBehindTheProgressView() {
        Audio198792 screen = host.open(Audio198792.class, 1).get();
        MenuItem refresh = options(screen).findItem(R.id.refresh);
        // The refresh item's action view is expanded while the work runs and collapsed once the
        // host settles, with the list still at four rows.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, Host.rows(screen).getAdapter().getItemCount());
    }

    @Test
    public void sharesWhatIsPlayingFromTheMenuAndATrackFromItsRow() {
        Audio198792 screen = host.open(Audio198792.class, 1).get();
        click(screen, R.id.play);
        // Sharing from the menu sends "Listening to " followed by the playing title.
        select(screen, R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Kicau Kenari 1", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Row 3 is the fourth track, so its row entry 4 shares "Kicau Kenari 4".
        host.rowAction(screen, 3, 4);
        assertEquals("Listening to Kicau Kenari 4", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfoOfABundledTrackAndALiveStreamAndTellsOfAMissingFile() throws Exception {
        // host.serve returns the served page's url, and the live row below uses the same server
        // with /stream, from which StreamInfoTask derives this /7.html. The body traces as 5
        // current, 1 online, 9 peak, 100 max, 4 unique, 128 kbit/s and the title "Murai Pagi",
        // which matches the dialog text asserted below.
        String live = host.serve("/7.html", "text/html", "<body>5,1,9,100,4,128,Murai Pagi</body>".getBytes());
        // Three rows: a bundled file with tags, the live stream, and a bundled name with no file
        // behind it.
        host.givePlaylist("Audio198792", "Audio198792/playlist_1", "kenari_1.wav", "Kenari", "asset",
            live.replace("/7.html", "/stream"), "Radio", "live", "missing.wav", "Missing", "asset");
        // These tags are what the bundled track's dialog must show.
        host.tag("Audio198792/playlist_1/kenari_1.wav", "Kenari Lokal", "Masteran", "2024");
        Audio198792 screen = host.open(Audio198792.class, 1).get();

        // The live stream's first: the host prepares a managed dialog only when it creates it.
        Dialog info = host.trackInfo(screen, 1);
        assertTrue(Host.text(info, R.id.title_text).endsWith("Murai Pagi"));
        assertTrue(Host.text(info, R.id.shoutcast_text)
            .startsWith("Online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps"));
        info.dismiss();

        info = host.trackInfo(screen, 0);
        assertEquals("Kenari Lokal", Host.text(info, R.id.artist_text));
        assertEquals("Masteran", Host.text(info, R.id.album_text));
        assertEquals("2024", Host.text(info, R.id.year_text));
        info.dismiss();

        // A bundled file that cannot be opened gives a toast naming it instead of a dialog.
        host.trackInfo(screen, 2);
        assertEquals("Unable to open missing.wav", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        // Storage is mounted, the phone type is GSM and write-settings access starts denied, so
        // the first row action has to go through the grant steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio198792 screen = host.open(Audio198792.class, 1).get();

        // Write-settings access first: its dialog leads to the system screen, which grants it.
        host.rowAction(screen, 0, 1);
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.settle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        // Access is allowed in AppOps before the result arrives with request code 50, as if the
        // user had granted it on the system screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        // Then the storage permission.
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The storage permission is then granted and reported with request code 1.
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
            new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        // After these row actions, each of the three default sound types must have a uri.
        host.rowAction(screen, 1, 2);
        host.rowAction(screen, 2, 3);

        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
        }
    }

    @Test
    public void downloadsPlaysCancelsAndRemovesARemoteTrackFromItsRowMenu() throws Exception {
        // A Wi-Fi network and a 4000-byte file on the test server set up the remote row.
        host.network(ConnectivityManager.TYPE_WIFI);
        String song = host.serve("/song.mp3", "audio/mpeg", new byte[4000]);
        host.givePlaylist("Audio198792", "Audio198792/playlist_1", "kenari_1.wav", "Kenari", "asset", song, "Remote", "url");
        ActivityController<Audio198792> run = host.open(Audio198792.class, 1);
        Audio198792 screen = run.get();
        // Entry 12 is absent from the menu of row 0, the bundled track.
        assertNull(Host.entry(Host.rowMenu(Host.rows(screen), 0), 12));

        // Entry 12 leaves the whole 4000-byte file at the cache path, and entry 19 then deletes
        // it.
        host.rowAction(screen, 1, 12);
        File cached = new File(host.cacheService.getFilePath(song));
        assertEquals(4000, cached.length());
        host.rowAction(screen, 1, 19);
        assertFalse(cached.exists());

        // Entry 11 fetches the file again and plays it from the file rather than as a stream.
        host.rowAction(screen, 1, 11);
        assertTrue(cached.exists());
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Remote", host.audioService.getNowPlayingText());
        assertFalse(host.audioService.isStreaming());
        host.rowAction(screen, 1, 19);

        // A cancel that reaches the downloader before it starts ends the download.
        screen.onContextItemSelected(Host.entry(Host.rowMenu(Host.rows(screen), 1), 12));
        // Entry 13, sent right after with no settle in between, leaves no file and the item
        // CANCELLED.
        host.rowAction(screen, 1, 13);
        assertFalse(cached.exists());
        assertEquals(CacheItem.CacheState.CANCELLED, host.cacheService.getItem(song).state);

        // A file downloaded in one run plays from the file in the next, until it is removed.
        host.rowAction(screen, 1, 12);
        // After another download the activity is destroyed and the host restarted, so the next run
        // knows of the file only from what was stored.
        run.pause().stop().destroy();
        host.restart();
        screen = host.open(Audio198792.class, 1).get();
        // Entry 15 plays from the cached file; once entry 19 removes it, entry 14 plays by
        // streaming.
        host.rowAction(screen, 1, 15);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertFalse(host.audioService.isStreaming());
        host.rowAction(screen, 1, 19);
        host.rowAction(screen, 1, 14);
        assertTrue(host.audioService.isStreaming());
    }
}
