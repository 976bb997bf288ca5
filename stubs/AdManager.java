/*
 * Stand-in for the ad service, which is not rebuilt here: it lets the screens run and shows no
 * ad, so the ad layout stays empty.
 */
package com.sellarex.KicauBurungLengkap;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
