package com.sellarex.KicauBurungLengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;

/**
 * The system's part around the app under Robolectric, which only records what the app starts:
 * runs the started services (one instance of a plain service, a fresh one per intent of an
 * IntentService, as Android does), hands bound screens the services' binders, runs AsyncTasks in
 * turn, and gives the host's MediaPlayer ten seconds of media for every source.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audioService = bindable(AudioService.class, "com.sellarex.KicauBurungLengkap.audio.action.START",
            "com.sellarex.KicauBurungLengkap.audio.action.PLAY");
        cacheService = bindable(AudioCacheService.class, (String) null);
    }

    /**
     * Creates the service and answers the screens' binds with its binder (the screens bind to
     * AudioService with its START and PLAY intents).
     */
    private <S extends Service> S bindable(Class<S> serviceClass, String... actions) {
        S service = Robolectric.buildService(serviceClass).create().get();
        ComponentName name = new ComponentName(app, serviceClass);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
        return service;
    }

    /**
     * Opens the launcher and taps its row, as a user starts a screen.
     */
    <A extends Activity> ActivityController<A> open(Class<A> screen, int launcherRow) {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(launcherRow);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /**
     * Runs the services that the app started, and the main thread's work, until none is left.
     */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            run(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        String action = intent.getAction();
        if (action == null || action.endsWith(".action.START")) {
            // Robolectric records a bind as a start too; the screens bind with these intents.
            return;
        } else if (name.equals(AudioService.class.getName())) {
            audioService.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cacheService.onStartCommand(intent, 0, 1);
        } else {
            try {
                Class<? extends IntentService> worker = Class.forName(name).asSubclass(IntentService.class);
                IntentService service = Robolectric.buildService(worker, intent).create().get();
                Method handle = worker.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
