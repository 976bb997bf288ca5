package com.sellarex.KicauBurungLengkap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The ten screens as Android's lifecycle takes them, each opened from its launcher row.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLifecycleTest {

    private static final String[] SCREENS = {"198787", "198792", "198793", "198794", "198795", "198796",
        "198797", "198798", "198799", "198800"};

    @Rule
    public final Host host = new Host();

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> open(int row) throws ClassNotFoundException {
        return host.open((Class<? extends Activity>) Class.forName("com.sellarex.KicauBurungLengkap.Audio" + SCREENS[row]), row);
    }

    @Test
    public void aScreenRecreatedWhileItReadsABundledTracksInfoShowsItOnceTheListIsBack() throws Exception {
        for (int row = 0; row < SCREENS.length; row++) {
            ActivityController<? extends Activity> screen = open(row);
            String title = Host.text(host.trackInfo(screen.get(), 0), R.id.title_text);
            ShadowDialog.getLatestDialog().dismiss();
            // Track info again, and the screen turns before the lookup's result arrives: Android
            // brings the progress dialog (3) back before the list has been loaded again.
            screen.get().onContextItemSelected(Host.entry(Host.rowMenu(Host.rows(screen.get()), 0), 6));
            screen.recreate();
            screen.get().showDialog(3);
            host.settle();
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals(SCREENS[row], title, Host.text(info, R.id.title_text));
            info.dismiss();
            screen.pause().stop().destroy();
        }
    }
}
