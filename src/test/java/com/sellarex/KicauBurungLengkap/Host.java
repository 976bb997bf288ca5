/*
 * Acts as the Android system around the app under Robolectric. The constructor fixes media lengths
 * and AsyncTask execution, then startProcess wipes the app's static state by reflection and
 * creates the two services with their binders registered. Screen helpers such as open and
 * rowAction end in settle. settle drains recorded starts, sends AudioService and AudioCacheService
 * intents to the single held instances, and runs each run of consecutive intents for another
 * service as one IntentService batch. restart and close destroy the held services before wiping
 * static state again, so tests must reread audioService and cacheService after restart.
 */
package com.sellarex.KicauBurungLengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The system's part around the app under Robolectric, which only records what the app starts:
 * runs the started services (one instance of a plain service, a fresh one per intent of an
 * IntentService, as Android does), hands bound screens the services' binders, runs AsyncTasks in
 * turn, and gives the host's MediaPlayer ten seconds of media for every source. A test holds it
 * as its JUnit rule, which closes it after each test.
 */
final class Host extends ExternalResource {

    /**
     * The numbers of the ten screens, in the launcher's order.
     */
    static final String[] SCREENS = {"198787", "198792", "198793", "198794", "198795", "198796", "198797",
        "198798", "198799", "198800"};

    /**
     * The one application object that every helper starts, binds and reads through.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The live instances that settle delivers starts to. restart replaces both.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * The actions of the intents that the app started, in turn.
     */
    final List<String> started = new ArrayList<>();
    /**
     * Created on the first serve and stopped in close, so it stays null when a test serves
     * nothing.
     */
    private HttpServer server;

    Host() {
        // Every source lasts 10000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Runs each task's background work at once on the calling thread, so tasks never overlap
        // and finish in the order they were executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Runs after the shadow settings, so services created here see them.
        startProcess();
    }

    private void startProcess() {
        // Wiped before the services are created, so the receivers they register go to a new
        // LocalBroadcastManager.
        freshProcess();
        // Both AudioService intents that the screens bind with are answered by this instance's
        // binder.
        audioService = bindable(AudioService.class, "com.sellarex.KicauBurungLengkap.audio.action.START",
            "com.sellarex.KicauBurungLengkap.audio.action.PLAY");
        // The cast makes the varargs one null action rather than a null array, so one binding with
        // a null-action intent is registered.
        cacheService = bindable(AudioCacheService.class, (String) null);
    }

    /**
     * Ends the app's process and starts a new one, with new services; its files stay.
     */
    void restart() {
        // The old instances get onDestroy before startProcess wipes static state and builds new
        // ones.
        audioService.onDestroy();
        cacheService.onDestroy();
        startProcess();
    }

    /**
     * Robolectric keeps the app's static state from test to test in one class loader; a new
     * process of the app starts without it: no broadcast receivers, no cache maps, no playlists
     * held by the managers.
     */
    private static void freshProcess() {
        try {
            // Nulling the singleton drops every registered receiver, and the next getInstance
            // builds an empty one.
            clear(LocalBroadcastManager.class, "mInstance");
            clear(AudioCacheService.class, "cacheRegistry");
            for (String number : SCREENS) {
                // These are static fields, so the instance argument is null.
                heldPlaylist(number).set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or field fails the test instead of leaving stale state behind.
            throw new AssertionError(e);
        }
    }

    /**
     * The static field in which the screen's manager holds its playlist.
     */
    static Field heldPlaylist(String screen) throws ReflectiveOperationException {
        // Returns the first declared field whose type is exactly Playlist in that screen's manager
        // class. getDeclaredFields has no fixed order, so this relies on the class having only one
        // such field.
        for (Field field : Class.forName("com.sellarex.KicauBurungLengkap.Audio" + screen + "_PlaylistManager").getDeclaredFields()) {
            if (field.getType() == Playlist.class) {
                field.setAccessible(true);
                return field;
            }
        }
        // The message is the screen number whose manager has no Playlist field.
        throw new NoSuchFieldException(screen);
    }

    private static void clear(Class<?> owner, String staticField) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Creates the service and answers the screens' binds with its binder (the screens bind to
     * AudioService with its START and PLAY intents).
     */
    private <S extends Service> S bindable(Class<S> serviceClass, String... actions) {
        // create() runs onCreate only. No start intent is delivered here.
        S service = Robolectric.buildService(serviceClass).create().get();
        ComponentName name = new ComponentName(app, serviceClass);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            // A screen binding with an intent like this one receives this component name and the
            // binder that onBind returned for it.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
        return service;
    }

    /**
     * Serves the body at the path from an HTTP server on this machine; returns its URL.
     */
    String serve(String path, String type, byte[] body) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port. Later paths are added to the same server.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // Every request under the path gets status 200, the given content type and the whole body,
        // with its exact length as Content-Length. Serving the same path twice throws
        // IllegalArgumentException.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // The path is appended as given, so it must start with "/".
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Ends the process: stops the server and the services, and leaves no static state behind for
     * the tests that run after.
     */
    void close() {
        if (server != null) {
            server.stop(0);
        }
        audioService.onDestroy();
        cacheService.onDestroy();
        // Leaves the static state wiped so that it does not carry into later tests.
        freshProcess();
    }

    /**
     * Closes the host when the test that holds it as its rule ends.
     */
    @Override
    protected void after() {
        close();
    }

    /**
     * Saves a screen's playlist file as its manager would, so that the screen loads these tracks
     * (each given as file, title and type) instead of its shipped ones.
     */
    void givePlaylist(String screen, String id, String... tracks) throws IOException {
        // Tracks come in triples of file, title and type. Integer division drops a partial triple
        // at the end, so 7 strings give 2 tracks.
        int count = tracks.length / 3;
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = tracks[3 * i];
            titles[i] = tracks[3 * i + 1];
            types[i] = tracks[3 * i + 2];
        }
        // The same titles array fills expand's second and third arrays. The list's title is the
        // package prefix plus the screen number, and the file is saved as
        // "<screen>_playlist.json".
        Playlist list = new Playlist.PlaylistExpander(id, "com.sellarex.KicauBurungLengkap." + screen)
            .expand(files, titles, titles, types).build();
        new Playlist.PlaylistLoader(list).save(app, screen + "_playlist.json");
    }

    /**
     * Gives a bundled file the tags that the host's MediaMetadataRetriever, which reads none from a
     * WAV, answers for its bytes.
     */
    void tag(String asset, String artist, String album, String year) throws IOException {
        // Keys an asset's data source by its start offset alone. Opening the same asset again
        // later, with a different descriptor, therefore yields an equal source and finds these
        // tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor file = app.getAssets().openFd(asset)) {
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    /**
     * Makes a network of the type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE...) the connected one.
     */
    void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are: connected state, the given type, subtype 0, available, connected.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The screen's playlist rows.
     */
    static RecyclerView rows(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * The text of the screen's text view.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The text of the dialog's text view.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Picks the row's entry of the group (its row action) on the screen, and runs what it starts.
     */
    void rowAction(Activity screen, int row, int group) {
        // If the row offers no entry of that group, entry returns null and the screen receives
        // null.
        screen.onContextItemSelected(entry(rowMenu(rows(screen), row), group));
        settle();
    }

    /**
     * Picks the row's Track info entry (group 6); returns the latest dialog, the one it leads to.
     */
    Dialog trackInfo(Activity screen, int row) {
        rowAction(screen, row, 6);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The context menu of the list's row, as a long press builds it.
     */
    static Menu rowMenu(RecyclerView list, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        // Scrolling and idling lays out the row. findViewHolderForAdapterPosition returns null for
        // a position that is not laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Fills the menu from the row view's context-menu listener, as a long press would.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * The menu's entry of the group (the row action), null when it is not offered.
     */
    static MenuItem entry(Menu menu, int group) {
        // Returns the first entry whose group matches.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Opens the launcher and taps its row, as a user starts a screen.
     */
    <A extends Activity> ActivityController<A> open(Class<A> screen, int launcherRow) {
        // The launcher is created, started and resumed. The row click makes it start the screen,
        // and that recorded intent builds the screen.
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(launcherRow);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        // Runs what the screen started or bound during setup.
        settle();
        return controller;
    }

    /**
     * Runs the services that the app started, and the main thread's work, until none is left.
     */
    void settle() {
        // Idles first so that work posted by the last action can start its services before
        // draining.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains one start at a time, recording every action, binds included, in the started list.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            String action = intent.getAction();
            started.add(action);
            // Starts for the two held services go to their single instances. One with a null
            // action, like the cache service's bind intent, or with an action ending in
            // .action.START is recorded but not delivered.
            if (name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName())) {
                // Robolectric records a bind as a start too; the screens bind with these intents.
                if (action != null && !action.endsWith(".action.START")) {
                    (name.equals(AudioService.class.getName()) ? audioService : cacheService).onStartCommand(intent, 0, 1);
                }
            } else {
                // Takes every consecutive start for the same component into one batch, stopping at
                // the first start for another component.
                List<Intent> batch = new ArrayList<>();
                batch.add(intent);
                for (Intent next; (next = shadowOf(app).peekNextStartedService()) != null
                        && next.getComponent().equals(intent.getComponent()); ) {
                    batch.add(shadowOf(app).getNextStartedService());
                    started.add(next.getAction());
                }
                // Each batch gets a fresh IntentService instance.
                runIntentService(batch);
            }
            // Idles after each start, because the work it posts may start more services, which the
            // loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * As Android does for intents that reach an IntentService together: one instance gets each
     * in onStartCommand, then its worker thread handles them in turn.
     */
    private void runIntentService(List<Intent> intents) {
        try {
            Class<? extends IntentService> worker =
                Class.forName(intents.get(0).getComponent().getClassName()).asSubclass(IntentService.class);
            // create() runs onCreate, which sets up the worker looper before any intent arrives.
            IntentService service = Robolectric.buildService(worker, intents.get(0)).create().get();
            for (int i = 0; i < intents.size(); i++) {
                // startIds run from 1 to n in arrival order.
                service.onStartCommand(intents.get(i), 0, i + 1);
            }
            // Reads the private worker looper and waits until it has handled every queued intent
            // in order.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            shadowOf((Looper) looper.get(service)).idle();
            // The instance is destroyed after its batch, so no worker carries over to the next
            // one.
            service.onDestroy();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
