/*
 * Runs each of the ten screens through lifecycle changes with the Host rule, which opens screens,
 * settles pending work and holds the app and the AudioService. One test recreates a screen during
 * a track-info lookup and expects the same info dialog. One stops a screen before its player
 * connects and checks that the service connection is released and then made again. One closes a
 * paused screen and checks that its time view stops changing.
 */
package com.sellarex.KicauBurungLengkap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The ten screens as Android's lifecycle takes them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLifecycleTest {

    @Rule
    public final Host host = new Host();

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screen(int row) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName("com.sellarex.KicauBurungLengkap.Audio" + Host.SCREENS[row]);
    }

    private ActivityController<? extends Activity> open(int row) throws ClassNotFoundException {
        return host.open(screen(row), row);
    }

    @Test
    public void aScreenRecreatedWhileItReadsABundledTracksInfoShowsItOnceTheListIsBack() throws Exception {
        for (int row = 0; row < Host.SCREENS.length; row++) {
            ActivityController<? extends Activity> screen = open(row);
            // The title from an uninterrupted lookup on row 0 is the value the recreated screen
            // must show.
            String title = Host.text(host.trackInfo(screen.get(), 0), R.id.title_text);
            ShadowDialog.getLatestDialog().dismiss();
            // Track info again, and the screen turns before the lookup's result arrives: Android
            // brings the progress dialog (3) back before the list has been loaded again.
            screen.get().onContextItemSelected(Host.entry(Host.rowMenu(Host.rows(screen.get()), 0), 6));
            screen.recreate();
            screen.get().showDialog(3);
            host.settle();
            Dialog info = ShadowDialog.getLatestDialog();
            // The screen number is the failure message, so a failing row is named.
            assertEquals(Host.SCREENS[row], title, Host.text(info, R.id.title_text));
            info.dismiss();
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void aScreenStoppedBeforeItsPlayerConnectsLetsTheBindingGoAndBindsAgainWhenStarted() throws Exception {
        for (int row = 0; row < Host.SCREENS.length; row++) {
            // Only create and start run, so the screen has asked to bind to the player but the
            // connection is not made yet.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(screen(row)).create().start();
            int unbound = shadowOf(host.app).getUnboundServiceConnections().size();
            screen.stop();
            // Stopping must release exactly one connection.
            assertEquals(Host.SCREENS[row], unbound + 1, shadowOf(host.app).getUnboundServiceConnections().size());
            // After the restart, tapping the first row must start playback through the new
            // binding.
            screen.restart().resume().visible();
            host.settle();
            Host.rows(screen.get()).findViewHolderForAdapterPosition(0).itemView.performClick();
            host.settle();
            assertEquals(Host.SCREENS[row], AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void aScreenClosedWhilePausedStopsBlinkingItsTime() throws Exception {
        for (int row = 0; row < Host.SCREENS.length; row++) {
            ActivityController<? extends Activity> screen = open(row);
            // Kept from before destruction so its visibility can still be read afterwards.
            View time = screen.get().findViewById(R.id.time_current);
            Host.rows(screen.get()).findViewHolderForAdapterPosition(0).itemView.performClick();
            host.settle();
            screen.get().findViewById(R.id.pause).performClick();
            host.settle();
            screen.pause().stop().destroy();
            // Compared after 500 ms of main-looper time: a blink still scheduled would have
            // changed it.
            int shown = time.getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(Host.SCREENS[row], shown, time.getVisibility());
        }
    }
}
