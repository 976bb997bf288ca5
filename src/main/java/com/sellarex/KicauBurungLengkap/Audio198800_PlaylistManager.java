package com.sellarex.KicauBurungLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sellarex.KicauBurungLengkap.Playlist.PlaylistExpander;
import com.sellarex.KicauBurungLengkap.Playlist.PlaylistLoader;
import com.sellarex.KicauBurungLengkap.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass to load playlists asynchronously.
 * 
 * Intent-triggered actions/commands to perform are offloaded to a worker
 * thread with the help of this service.  The actions include loading the
 * saved playlist file which contains the ordered list of tracks to be played,
 * "expanding" the list with information from resource string arrays, and
 * saving the playlist.
 *
 * A helper method is exposed to create the Intent necessary to load a playlist.
 *
 * A cancel action asks the loader and expander workers to cancel their jobs
 * and stops the service.
 *
 * Results and errors are sent as local broadcasts whose actions start with
 * the prefix returned by getActionPrefix().  Clients can also use the static
 * readStatus() and getCurrentPlaylist() helper methods to get this information.
 */
public class Audio198800_PlaylistManager extends IntentService {
    private static final String TAG = Audio198800_PlaylistManager.class.getSimpleName();

    private static final String PREFS_NAME =
        "com.sellarex.KicauBurungLengkap.Audio198800.PlaylistManager";
    private static final String EXTRA_PREFIX =
        "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.";

    /**
     * These fields are written on the worker thread and read on the main thread in
     * onStartCommand() and onDestroy(), so they must stay volatile.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    private volatile boolean cancelled;
    private volatile PlaylistLoader storage;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        // All broadcast and action names start with this prefix, so receivers can tell this
        // service's intents apart from others.
        return "com.sellarex.KicauBurungLengkap.Audio198800.PlaylistManager.";
    }

    public static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    public static final String ACTION_BROADCAST =
        getActionPrefix() + "broadcast.";
    public static final String INTENT_FILTER_ERROR =
        ACTION_BROADCAST + "ERROR";
    public static final String INTENT_FILTER_PLAYLIST_LOADED =
        ACTION_BROADCAST + "PLAYLIST_LOADED";
    public static final String INTENT_FILTER_PLAYLIST_NOT_LOADED =
        ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String INTENT_FILTER_PLAYLIST_EXPANDED =
        ACTION_BROADCAST + "PLAYLIST_EXPANDED";
    public static final String INTENT_FILTER_PLAYLIST_SAVED =
        ACTION_BROADCAST + "PLAYLIST_SAVED";

    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";

    // A no-op constructor, necessary for the service to run in Android's framework
    public Audio198800_PlaylistManager() {
        // The name is given to IntentService and is used for its worker thread.
        super(TAG);
    }

    /**
     * Helper method to create the Intent to load a playlist into the service.
     *
     * The Intent sets the maximum age to 0, which disables the check for a
     * stale playlist file.
     *
     * @param ctx       Context of the calling component
     * @param filename  Name of the playlist file to load
     * @return          The Intent with the necessary extras.  Use Context.startService()
     *                  to use this.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent load_intent = new Intent(ACTION_LOAD,
            null,
            ctx,
            Audio198800_PlaylistManager.class
        );
        load_intent.putExtra(EXTRA_FILENAME, filename);
        // The value must be a long literal, because a Bundle returns the default, not the value,
        // when getLongExtra() finds an int under this key.
        load_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return load_intent;
    }

    /**
     * The loader to read/deserialize a saved playlist file.
     *
     * Relies on the class PlaylistLoader to load and deserialize the object
     * from the saved playlist file.
     *
     * @see PlaylistLoader#load(Context, String) for the first step in playlist loading.
     *
     * @param     filename Name of the playlist file to read and deserialize
     * @param     max_age_millisecs Maximum age of the file; 0 or less disables the check
     * @return    The de-serialized playlist object
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        storage = new PlaylistLoader();
        Playlist list = null;
        if (storage != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load. A negative age means the file's timestamp is later than that moment, and
                // it is also treated as stale.
                long timestamp = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age_millisecs = (timestamp - storage.timestamp);
                    // If the file is too old, report it as stale
                    if (max_age_millisecs > 0
                        && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
                        setStatus(PlaylistState.STALE);
                        return list;
                    }

                    list = storage.getPlaylist(this);
                    setStatus(PlaylistState.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent() stores
                    // it and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(list);
                }
            } catch (FileNotFoundException exc) {
                setStatus(PlaylistState.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistState.ERROR_LOADING);
            }
        }
        return list;
    }

    /**
     * The expander to create a playlist object from the arrays specified by the resource strings.
     *
     * If save_immediately is set, the expanded playlist is saved to saveFileName
     * right after expansion.
     *
     * @param basePlaylist          The currently loaded playlist to expand
     * @param resFilesArray         Resource id of the filename in res/values
     * @param resTitlesArray        Resource id of the titles in res/values
     * @param resDescriptionsArray  Resource id of the descriptions in res/values
     * @param resTrackTypesArray    Resource id of the track types in res/values
     * @param saveFileName          Name of the file to save to after creating the object
     * @param save_immediately      Whether to save the playlist after expanding it
     * @see PlaylistExpander#expand(String[], String[], String[], String[])
     */
    private void expandResourceStrings(
        Playlist basePlaylist,
        int resFilesArray,
        int resTitlesArray,
        int resDescriptionsArray,
        int resTrackTypesArray,
        String saveFileName,
        boolean save_immediately
    ) {
        String playlist_id = basePlaylist.id;
        Playlist list = null;
        if (cancelled) {
            setStatus(PlaylistState.CANCELLED_EXPANDING);
            broadcastError(null, playlist_id);
            return;
        } else if (basePlaylist != null) {
            Resources r = getResources();
            if (r != null) {
                expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
                if (expander != null) {
                    String[] files = r.getStringArray(resFilesArray);
                    String[] titles = r.getStringArray(resTitlesArray);
                    String[] descriptions = r.getStringArray(resDescriptionsArray);
                    String[] track_types = r.getStringArray(resTrackTypesArray);
                    // Carry the playlist's settings over to the expanded playlist
                    expander.currentIndex = basePlaylist.currentIndex;
                    expander.currentPosition = basePlaylist.currentPosition;
                    expander.shuffleMode = basePlaylist.shuffleMode;
                    expander.repeatMode = basePlaylist.repeatMode;
                    list = expander.expand(
                        files, titles, descriptions, track_types
                    ).build();
                }
            }
        }
        // The cancellation test comes before the result test, so a cancelled expansion reports
        // CANCELLED_EXPANDING even if a list was built.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistState.CANCELLED_EXPANDING);
            broadcastError(null, playlist_id);
        } else if (list != null) {
            setStatus(PlaylistState.EXPANDED);
            AudioService.onPlaylistExpanded(list);

            if (list != null) {
                // Inform client components of the expanded playlist
                Intent success = new Intent();
                success.setAction(INTENT_FILTER_PLAYLIST_EXPANDED);
                success.addCategory(Intent.CATEGORY_DEFAULT);
                // Set currently loaded playlist
                loadedPlaylist = list;
                success.putExtra(EXTRA_PLAYLIST_ID, list.id);
                broadcastManager.sendBroadcast(success);
            }

            // The save uses the expanded list and reports its own SAVED or ERROR_SAVING status and
            // broadcast, after the EXPANDED broadcast has been sent.
            if (save_immediately) {
                savePlaylist(list, saveFileName);
            }
        } else {
            setStatus(PlaylistState.ERROR_EXPANDING);
            broadcastError(null, playlist_id);
        }
    }

    static PlaylistState readStatus(ContextWrapper ctx) {
        PlaylistState status = PlaylistState.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf() throws if the stored text is not a constant name. Only name() is ever
                // written, but renaming a PlaylistState constant would break values that are
                // already stored.
                status = PlaylistState.valueOf(
                    prefs.getString("STATUS", PlaylistState.UNKNOWN.name())
                );
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistState status = readStatus(ctx);
        // EXPANDING counts as loading here.
        return status == PlaylistState.LOADING
            || status == PlaylistState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistState status = readStatus(ctx);
        // EXPANDING also counts as saving, because an expand request can end in savePlaylist().
        return status == PlaylistState.SAVING
            || status == PlaylistState.EXPANDING;
    }

    private void setStatus(PlaylistState status) {
        // The field feeds broadcast extras in this instance, while the stored copy lets
        // readStatus() work from other components.
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent success = new Intent();
        success.setAction(INTENT_FILTER_PLAYLIST_SAVED);
        success.addCategory(Intent.CATEGORY_DEFAULT);
        success.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(success);
    }

    private void writeStatus(String key, PlaylistState status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a client calling readStatus() right after a
                // broadcast sees the new status. The cost is a blocking disk write on the calling
                // thread.
                editor.commit();
            }
        }
    }

    /**
     * This is static so the playlist outlives the service instance, which stops once its queue is
     * empty. ACTION_EXPAND and ACTION_SAVE both work on whatever is stored here.
     */
    private static Playlist loadedPlaylist;
    static void setCurrentPlaylist(Playlist p) {
        loadedPlaylist = p;
    }
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    private void broadcastError(String filename, String playlist_id) {
        Intent error = new Intent();
        error.setAction(INTENT_FILTER_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the in-memory status as it is at the moment of the broadcast, so setStatus()
        // must be called before broadcastError().
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            error.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(error);
    }

    private void savePlaylist(Playlist list, String filename) {
        // A failed precondition is reported with the filename as given, which may be null or
        // empty.
        if (list == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistState.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistState.SAVING);
        storage = new PlaylistLoader(list);
        if (storage != null) {
            try {
                storage.save(this, filename);
                setStatus(PlaylistState.SAVED);
                broadcastSaved(filename);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistState.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Intialise the instance-based broadcast manager of this service
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the workers that are still busy before the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, so the file write can run to completion.
        if (status != PlaylistState.SAVING
            && storage != null
            && (storage.isLoading()
                || storage.isSaving())) {
            storage.state = LoaderState.CANCELLED;
        }

        if (expander != null
            && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle all the actions/commands triggered by Intents destined for this {@link IntentService}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms. This is used only when the intent has no
                // max-age extra, which is never the case for intents from createLoadIntent().
                final long one_day_millisecs = 24l * 60l * 60l * 1000l;
                final long max_age = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    one_day_millisecs
                );
                // An empty or missing filename fails at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, max_age);
                    Intent response;
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING and replaces whatever status loadPlaylist() set.
                    if (cancelled
                        || (storage != null
                            && storage.isCancelled())
                        || (expander != null
                            && expander.isCancelled())) {
                        // Loading was cancelled
                        setStatus(PlaylistState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        response = new Intent();
                        response.setAction(INTENT_FILTER_PLAYLIST_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set currently loaded playlist
                        loadedPlaylist = playlist;
                        response.putExtra(EXTRA_FILENAME, filename);
                        response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(response);
                    } else {
                        response = new Intent();
                        response.setAction(INTENT_FILTER_PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // This status gives the reason the load failed: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the loader stopped without an exception.
                        response.putExtra(EXTRA_STATUS, status.name());
                        response.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(response);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistState.EXPANDING);
                Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist != null) {
                    // A missing resource id reads as 0, and the arrays are looked up with that
                    // value.
                    int res_files_array = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0
                    );
                    int res_titles_array = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0
                    );
                    int res_descriptions_array = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                        0
                    );
                    int res_track_types_array = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                        0
                    );
                    String save_filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A save runs only if the flag is set and the filename is not empty. A missing
                    // filename still passes this test, and savePlaylist() then rejects it with
                    // ERROR_SAVING.
                    boolean save_after_expanding = !"".equals(save_filename)
                        && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false
                        );

                    expandResourceStrings(basePlaylist,
                        res_files_array,
                        res_titles_array,
                        res_descriptions_array,
                        res_track_types_array,
                        save_filename,
                        save_after_expanding
                    );
                } else {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistState.SAVING);
                savePlaylist(
                    loadedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand()
            }
        }
    }

    /**
     * Handles the cancel action immediately, before the intent is queued for
     * the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // IntentService runs queued intents one at a time on a single worker thread, so a
                // cancel left in the queue would only be seen after the running job ends. Handling
                // it here, on the main thread, lets the loader or expander already at work see the
                // request at once.
                cancelled = true;
                if (storage != null)
                    storage.state = LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf() leads to onDestroy(), which cancels the workers again if they are
                // still running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, so it is queued as well; onHandleIntent()
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
