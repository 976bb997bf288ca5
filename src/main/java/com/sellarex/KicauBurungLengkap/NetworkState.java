/*
 * Answers whether the device has an active network by asking the ConnectivityManager of the
 * running application, which it finds by reflection on the framework's ActivityThread. Every
 * lookup step that can miss yields null, and both checks then report false.
 */
package com.sellarex.KicauBurungLengkap;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network. Its callers hold no Context, so the class reaches the
 * application itself.
 */
public final class NetworkState {

    private NetworkState() {
    }

    /**
     * True when the active network is connected: queued downloads are re-queued only then.
     */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        // getActiveNetworkInfo gives null when no network is active, so having no network gives
        // false here.
        return info != null && info.isConnected();
    }

    /**
     * True when any network is available.
     */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isAvailable();
    }

    private static NetworkInfo activeNetwork() {
        Application application = currentApplication();
        if (application == null) {
            return null;
        }
        ConnectivityManager manager =
            (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * The running application, for classes that hold no Context; null outside an app process.
     */
    static Application currentApplication() {
        try {
            // Any failure of the reflective call, such as running outside Android, falls to the
            // catch and gives null.
            return (Application) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
