package com.sellarex.KicauBurungLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing {@link Playlist}s
 * in a background thread.
 */
public class Audio198787_PlaylistManager extends IntentService {
    /**
     * Status is stored in its own private preferences file, so the static readers can see it even
     * when no service instance is running.
     */
    private static final String PREFS_NAME =
            "com.sellarex.KicauBurungLengkap.Audio198787.PlaylistManager";

    // Actions and intent extra keys
    /** Action for loading a Playlist */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    /** Action for expanding a Playlist loaded into memory */
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    /** Action for saving a Playlist in memory to a file */
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    /** Action for cancelling the current operation */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /** Broadcast action emitted when a Playlist was loaded successfully */
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /** Broadcast action emitted when a Playlist was expanded successfully */
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** Broadcast action emitted when a Playlist was saved successfully to a file */
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /** Broadcast action emitted when a Playlist could not be loaded */
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast action emitted when:
     *  - a Playlist could not be loaded, expanded, or saved
     *  - a Playlist save/load/expand operation was cancelled
     */
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** Extra key for the filename of the Playlist to be or which has been loaded */
    public static final String EXTRA_FILENAME =
            "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME";

    /** Extra key for the maximum age of files to be loaded, in milliseconds */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Extra key for whether or not to save a Playlist to a file after expanding it from memory */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Extra key for the ID of the Playlist which has been loaded */
    public static final String EXTRA_PLAYLIST_ID =
            "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.PLAYLIST_ID";

    /** Extra key for the state of the PlaylistManager, if unable to load a Playlist */
    public static final String EXTRA_STATUS =
            "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.STATUS";

    /**
     * Resource id of the string array holding the track file paths used when expanding.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Resource id of the string array holding the track titles used when expanding.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Resource id of the string array holding the track descriptions used when expanding.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource id of the string array holding the track types used when expanding.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** LocalBroadcastManager for broadcasts within application */
    private LocalBroadcastManager broadcaster;

    /** Current state of the IntentService */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;

    /**
     * Shared by every instance of the service. Expand and save both work on this, so a playlist
     * must be loaded or set before either is sent.
     */
    private static Playlist currentPlaylist;

    /** PlaylistLoader for loading/saving Playlist data */
    private volatile Playlist.PlaylistLoader loader;

    /** PlaylistExpander for expanding a loaded Playlist into the current Playlist */
    private volatile Playlist.PlaylistExpander expander;

    /** Whether or not the operation has been cancelled*/
    private volatile boolean cancelled;

    /**
     * Initializes this service and sets its name.
     */
    public Audio198787_PlaylistManager() {
        // IntentService uses this name for its single worker thread, which handles intents one at
        // a time in arrival order.
        super(Audio198787_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every result is reported through this, so it must exist before the first intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any operations in progress
        if (status != PlaylistState.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set the status
                setStatus(PlaylistState.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    // Try to load the Playlist
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Check if we were cancelled
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        // This section was not cancelled, so check load result
                        if (playlist != null) {
                            // Inform listeners that the Playlist was created
                            sendPlaylistLoadedIntent(playlist, filename);
                        } else {
                            // Inform listeners that Playlist wasn't loaded,
                            // and provide them the current state and the
                            // filename (if any)
                            Intent notLoaded =
                                    new Intent();
                            notLoaded.setAction(
                                    ACTION_PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING if the loader stopped after opening.
                            notLoaded.putExtra(EXTRA_STATUS, status.name());

                            notLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoaded);
                        }
                    } else {
                        // We were cancelled
                        setStatus(PlaylistState.CANCELLED_LOADING);

                        // Broadcast error, including the filename
                        broadcastError(filename, null);
                    }
                } else {
                    // Filename was null or empty
                    setStatus(PlaylistState.ERROR_LOADING);

                    // Broadcast error, including the filename
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistState.EXPANDING);

                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    String[] files, titles, descriptions, trackTypes;

                    // Each id must name a real array resource. The default 0 does not, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filePathsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns saving off. The flag itself defaults to false.
                    boolean saveAfterExpanding = !"".equals(filenameToSave)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    if (cancelled) {
                        // Operation was cancelled
                        setStatus(PlaylistState.CANCELLED_EXPANDING);

                        // Broadcast error, including the currently-expanded
                        // Playlist's playlistId
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Resources are needed to access the various arrays
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title);

                            if (expander != null) {
                                // Get the actual string arrays
                                files = resources.getStringArray(
                                        filePathsResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(
                                        descriptionsResId);
                                trackTypes = resources.getStringArray(
                                        trackTypesResId);

                                // Set the Playlist data in the expander
                                expander.currentIndex = playlist.currentIndex;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.currentPosition = playlist.currentPosition;

                                // Expand the Playlist
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander is checked before the result, so a cancellation is
                    // never reported as EXPANDED.
                    if (expander != null && expander.isCancelled()) {
                        // A cancelled expander is reported as a cancellation
                        // rather than as an error
                        setStatus(PlaylistState.CANCELLED_EXPANDING);

                        // Broadcast error, including the  expanded
                        // Playlist's playlistId
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistState.EXPANDED);

                        // Notify the AudioService of the Playlist that was expanded
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Inform listeners that the Playlist was expanded
                            sendPlaylistExpandedIntent(expandedPlaylist);
                        }

                        // Save the expanded Playlist, if requested
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast. The status then moves on from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filenameToSave);
                        }
                    } else {
                        setStatus(PlaylistState.ERROR_EXPANDING);

                        // Broadcast error, including the current Playlist's playlistId
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no Playlist in memory to expand
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    // With no playlist in memory there is neither a filename nor an id to report.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistState.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread,
        // which is why the shared fields are volatile. The cancelled flag stays true for the rest
        // of this instance's life.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel the operation
            cancelled = true;

            // Let the loader know (may or may not be loading)
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Let the expander know
            if (expander != null) {
                expander.cancel();
            }

            // Stop this IntentService
            stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 means the file is read however old it is.
     */
    static Intent buildLoadIntent(Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio198787_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();

                // Check if the file exists, and if so, determine the age/if can be loaded
                loader.load(this, filename);

                // Breaking out of this block skips the read, so a cancelled or failed loader
                // returns null and leaves the status at LOADING.
                NOT_CURRENTLY_LOADING: {
                    if (loader.isCancelled() || loader.hasFailed()) {
                        break NOT_CURRENTLY_LOADING;
                    }

                    // The timestamp is compared with the time taken before open.
                    long fileAge = now - loader.timestamp;

                    // Only read the file if it is not older than maxAge
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistState.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // If the file was too old, return null
                        setStatus(PlaylistState.STALE);
                    }
                }
            } catch (FileNotFoundException fex) {
                // Couldn't find the file
                setStatus(PlaylistState.NOT_FOUND);
            } catch (IOException ioex) {
                // The file was found, but an error occurred while loading it
                // Print the stacktrace
                ioex.printStackTrace();
                setStatus(PlaylistState.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistState.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistState.SAVED);
                broadcastPlaylistSaved(filename);
                // Returns so that a successful save does not reach the error broadcast below.
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

        // There was an error saving playlist
        setStatus(PlaylistState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components query the last persisted state without binding to the service.
     */
    static PlaylistState readStatus(ContextWrapper contextWrapper) {
        PlaylistState status = PlaylistState.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            final String name = settings.getString("STATUS",
                    PlaylistState.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistState
            // constant.
            status = PlaylistState.valueOf(name);
        }

        return status;
    }

    /**
     * The status is kept both in memory for this instance's broadcasts and on disk for readStatus.
     */
    private void setStatus(PlaylistState status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistState status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent playlistSaved =
                new Intent();
        playlistSaved.setAction(ACTION_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);

        playlistSaved.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(playlistSaved);
    }

    private void sendPlaylistExpandedIntent(Playlist playlist) {
        if (playlist != null) {
            Intent expanded =
                    new Intent();
            expanded.setAction(ACTION_PLAYLIST_EXPANDED);
            expanded.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before broadcasting, so that receivers calling getCurrentPlaylist see the
            // expanded playlist.
            currentPlaylist = playlist;

            expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(expanded);
        }
    }

    private void sendPlaylistLoadedIntent(Playlist playlist, String filename) {
        if (playlist != null) {
            // Inform listeners that the Playlist was created
            Intent loaded =
                    new Intent();
            loaded.setAction(ACTION_PLAYLIST_LOADED);
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before broadcasting, so that receivers calling getCurrentPlaylist see the loaded
            // playlist.
            currentPlaylist = playlist;

            loaded.putExtra(EXTRA_FILENAME, filename);
            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(loaded);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent error =
                new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status that was set just before this call, such as CANCELLED_LOADING or
        // ERROR_SAVING.
        error.putExtra(EXTRA_STATUS, status.name());

        // Filename and id are only added when known, so receivers must expect either one to be
        // absent.
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(error);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistState status = readStatus(contextWrapper);

        return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistState status = readStatus(contextWrapper);

        return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return "com.sellarex.KicauBurungLengkap.Audio198787.PlaylistManager.";
    }
}
