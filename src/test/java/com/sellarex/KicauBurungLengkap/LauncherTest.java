/*
 * Checks the launcher and the way back to it: MainActivity lists ten screen titles and starts the
 * screen whose row is tapped, and a screen opened through Host finishes on both Up and Back, with
 * Up also starting MainActivity.
 */
package com.sellarex.KicauBurungLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheTenScreensAndOpensTheOneTapped() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(10, list.getCount());
        assertEquals(activity.getString(R.string.Audio198787_activity_title), list.getItemAtPosition(0));
        assertEquals(activity.getString(R.string.Audio198800_activity_title), list.getItemAtPosition(9));

        // Row 3 is the fourth title, and it starts Audio198794; only the started intent is
        // checked, because Robolectric records it without opening that screen.
        shadowOf(list).performItemClick(3);
        assertEquals("com.sellarex.KicauBurungLengkap.Audio198794",
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upAndBackReturnToTheLauncher() {
        Host host = new Host();
        // Host is closed in the finally block so its setup is undone even when an assertion fails.
        try {
            Audio198792 screen = host.open(Audio198792.class, 1).get();
            screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());

            // A second screen is opened because the first one is already finishing after Up.
            screen = host.open(Audio198792.class, 1).get();
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        } finally {
            host.close();
        }
    }
}
