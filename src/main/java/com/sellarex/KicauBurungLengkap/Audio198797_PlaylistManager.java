/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread, handling
 * queued intents one at a time and reporting each outcome through local broadcasts. A load reads a
 * saved playlist with Playlist.PlaylistLoader, checks its age and keeps it in a static field. An
 * expand request then builds a new playlist from four string-array resources with
 * Playlist.PlaylistExpander, copying playback state from the loaded one, and can save the result.
 * Every state change is also written to SharedPreferences, so other components can query progress
 * through the static read helpers without binding. Cancel requests skip the queue in
 * onStartCommand and flag whichever loader or expander is running.
 */
package com.sellarex.KicauBurungLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio198797_PlaylistManager extends IntentService {

    /**
     * Replaced by loadPlaylist and again by savePlaylist. It is volatile because the worker thread
     * writes it while onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcasts send its name as EXTRA_STATUS.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared here, so a load or expand that checks it
     * afterwards reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives the service instance: the IntentService stops once its queue is empty,
     * and a later expand or save request still finds the playlist an earlier load stored here.
     */
    private static Playlist loadedPlaylist;

    public static String getActionPrefix() {
        return "com.sellarex.KicauBurungLengkap.Audio198797.PlaylistManager.";
    }

    public Audio198797_PlaylistManager() {
        super("Audio198797_PlaylistManager");
    }

    private static final String PREFS_NAME = "com.sellarex.KicauBurungLengkap.Audio198797.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, one day; used only when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 3600L * 1000L;

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME"; // used for save and load
    /**
     * Private, so callers outside this class cannot set it directly; buildLoadIntent writes it,
     * and intents without it fall back to the one-day default.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID= "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID= "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID= "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID= "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID= "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS= "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.STATUS";

    /**
     * Ignored when the expand intent's filename is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING= "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_PLAYLIST_LOADED= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR= getActionPrefix() + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_SAVED= getActionPrefix() + "broadcast.PLAYLIST_SAVED";


    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio198797_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, so the saved playlist never counts as stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the state persisted by setStatus and gives UNKNOWN when none has been stored yet. The
     * stored string goes through PlaylistState.valueOf, so it must match a constant name exactly.
     */
    static PlaylistState readStatus(ContextWrapper context) {
        PlaylistState status = PlaylistState.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String status_name;
            if (prefs.contains(PREFS_KEY_STATUS)) {
                status_name = prefs.getString(PREFS_KEY_STATUS, PlaylistState.UNKNOWN.name());
                status = PlaylistState.valueOf(status_name);
            }
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistState status = readStatus(context);
        return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
    }

    /**
     * Groups EXPANDING with SAVING because an expand request can end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistState status = readStatus(context);
        return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistState status = readStatus(context);
        return status == PlaylistState.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is running, the loader is left alone so the file write can finish. savePlaylist
     * sets SAVING itself, so a save that follows an expansion is covered too.
     */
    @Override
    public void onDestroy() {
        // Explicitly cancel the loader and expander, if any is active
        if (this.status != PlaylistState.SAVING) {
            // Cancellation works by setting the loader's state field directly.
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistState.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename never reaches the loader. The error broadcast then
                // omits the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(filename, null );
                } else {
                    // Returns null on any failure and leaves the reason in status: STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Playlist loaded = loadPlaylist(filename, maxAge);

                    // A cancel request may have arrived through onStartCommand() while loading.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistState.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        // Status stays FRESH from loadPlaylist. The static field is set before the
                        // broadcast so receivers can read it through getLoadedPlaylist.
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                loadedPlaylist = loaded;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                        } else {
                            // Receivers learn why from the status extra, for example STALE when
                            // the saved playlist is older than maxAge.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistState.EXPANDING);

                // Read once into a local, so the rest of the expansion uses the same playlist even
                // if setLoadedPlaylist runs meanwhile.
                Playlist loaded = loadedPlaylist;
                if (loaded == null) {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    Playlist expanded = null;
                    String loaded_id = loaded.id;

                    // Each resource id defaults to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this check, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel request may have arrived through onStartCommand() before expanding started.
                    if (cancelled) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;

                    } else {
                        if (loaded != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before expanding, so a cancel arriving in
                                // onStartCommand can reach it while expand runs.
                                expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
                                if (expander != null) {
                                    String[] fileNames = res.getStringArray(filesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The expanded playlist takes its current index, position,
                                    // shuffle and repeat modes from the loaded one.
                                    expander.currentIndex = loaded.currentIndex;
                                    expander.currentPosition = loaded.currentPosition;
                                    expander.shuffleMode = loaded.shuffleMode;
                                    expander.repeatMode = loaded.repeatMode;

                                    // expand consumes the four arrays together, and build produces
                                    // the final Playlist.
                                    expanded = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during expansion takes precedence over any result that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, loaded_id);

                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistState.EXPANDED);

                            // AudioService receives the expanded playlist before the broadcast
                            // goes out.
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaces the loaded playlist, so a later ACTION_SAVE writes the
                                // expanded version.
                                loadedPlaylist = expanded;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // savePlaylist moves the status on from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expanded, filename);
                            }

                        } else {
                            setStatus(PlaylistState.ERROR_EXPANDING);
                            broadcastError(null, loaded_id);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistState.SAVING);

                // savePlaylist sets SAVING again and reports ERROR_SAVING if nothing was loaded or
                // the filename is missing.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, while onHandleIntent may still be busy
     * with an earlier one. The cancel intent is still passed to super, so it is queued and later
     * reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here so that they take effect while onHandleIntent() is still busy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Updates the field first, then persists it. commit writes synchronously, so readStatus in
     * another component sees the new state once this returns.
     */
    private void setStatus(PlaylistState status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistState status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The current time is taken before load, and the age is now minus the loader's timestamp. For
     * example, with maxAge 86,400,000 a save made 2 hours earlier gives loadAge 7,200,000 and
     * counts as FRESH, while one made 25 hours earlier counts as STALE. A timestamp in the future
     * gives a negative age, which is stale unless maxAge ≤ 0.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled or failed load returns null here without setting a new status.
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;

                } else {
                    long loadAge = now - loader.timestamp;
                    if (maxAge <= 0 || (loadAge >= 0 && loadAge <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistState.FRESH);

                        // AudioService is notified only for fresh loads.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        playlist = null;
                        setStatus(PlaylistState.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistState.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistState.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Checks its inputs first, so both the SAVE action and save-after-expand get the same
     * ERROR_SAVING result and error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistState.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistState.SAVING);

        // Replaces the loader field with one wrapping the playlist to write, so a cancel during
        // the save targets this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistState.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistState.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * Sends the current status as EXTRA_STATUS, so callers must call setStatus before this. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlist_id != null ) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Null until a load succeeds or setLoadedPlaylist stores a playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other components replace the playlist that later expand and save requests will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
}
