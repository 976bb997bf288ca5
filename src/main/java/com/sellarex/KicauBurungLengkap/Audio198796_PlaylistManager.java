/*
 * Runs playlist work one intent at a time on an IntentService worker thread: LOAD reads a saved
 * playlist file, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes
 * the current playlist to a file. EXPAND and SAVE both read the static currentPlaylist, which only
 * a successful load, a successful expand or setCurrentPlaylist sets, so one of these must run
 * first. Each step records a PlaylistState both in the volatile status field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers.
 * Results go out as local broadcasts: loaded, not loaded, expanded, saved, or an error that
 * carries the status name. CANCEL is acted on in onStartCommand on the main thread, so it can
 * reach a load or expand that onHandleIntent is still running.
 */
package com.sellarex.KicauBurungLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio198796_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.sellarex.KicauBurungLengkap.Audio198796.PlaylistManager.";
    /**
     * This prefix lacks the Audio198796 segment used by ACTION_PREFIX, so senders and receivers
     * must use the EXTRA_ constants rather than build keys themselves.
     */
    private static final String EXTRA_PREFIX = "com.sellarex.KicauBurungLengkap.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.sellarex.KicauBurungLengkap.Audio198796.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Written from onStartCommand on the main thread and read on the worker thread, hence
     * volatile; only CANCEL sets it, and nothing in this instance clears it again.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save; onStartCommand and onDestroy mark it CANCELLED
     * from the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander of the latest expand; CANCEL and onDestroy cancel it from the main
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives each service instance; it is shared between LOAD, EXPAND and SAVE and
     * is also reachable through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
     * this intent is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio198796_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio198796_PlaylistManager() {
        super("Audio198796_PlaylistManager");
    }

    /**
     * Receivers tell cancellation from failure by the EXTRA_STATUS name; the filename and playlist
     * id extras are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor because the service has no usable Context
        // until it is attached, before onCreate.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader is left alone, so destroying the service does not
        // mark that save CANCELLED; a pending or running expander is cancelled either way.
        if (status != PlaylistState.SAVING) {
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
            final String action = intent.getAction();
            // A missing or empty filename fails at once with ERROR_LOADING; otherwise a null
            // playlist means it was stale, not found, failed or cancelled.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when no maximum age is given
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Checked after the load returns because CANCEL may have arrived on the main
                    // thread while it ran; a set flag, a cancelled loader or a cancelled expander
                    // all end with CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // currentPlaylist is replaced only on success, so a load that fails leaves the
                // previous playlist in place for later EXPAND or SAVE intents.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status name tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // still LOADING when the loader reported failure without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Without a current playlist, the expand ends with ERROR_EXPANDING and a broadcast
                // that has no filename or id extras.
                setStatus(PlaylistState.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;

                // All four resource ids default to 0, so a caller must supply each one for
                // getStringArray to find an array.
                final int fileArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename; a null filename still passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistState.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] fileArray = resources.getStringArray(fileArrayResourceId);
                            final String[] titleArray = resources.getStringArray(titleArrayResourceId);
                            final String[] descriptionArray = resources.getStringArray(descriptionArrayResourceId);
                            final String[] trackTypeArray = resources.getStringArray(trackTypeArrayResourceId);

                            // Index, position, shuffle and repeat modes are copied so the expanded
                            // playlist keeps the playback state of the loaded one.
                            expander.currentIndex = playlist.currentIndex;
                            expander.currentPosition = playlist.currentPosition;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expandedPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                        }
                    }
                }
                // A CANCEL that arrives during expand() is seen here, after it returns and before
                // any result is published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistState.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistState.EXPANDED);
                    // AudioService is told first; then currentPlaylist switches to the expanded
                    // playlist and the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // A failed save here sends its own error broadcast but keeps the expanded
                    // playlist as current.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistState.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because this runs on the main thread,
            // where it can flag work the busy worker thread is still doing; the intent is still
            // passed to super afterwards.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * On success it sends PLAYLIST_SAVED; a null playlist, a null or empty filename, or an
     * IOException from save ends in ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistState.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistState.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistState.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before the worker moves on and
     * readStatus in another component can see it.
     */
    private void saveStatus(String key, PlaylistState value) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private static final String STATUS = "STATUS";

    /**
     * Every state change goes through here, which keeps the field and the stored copy read by
     * readStatus in step.
     */
    private void setStatus(PlaylistState status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so how long the file takes to read does not count
                // toward its age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistAgeMilliSecs = now - loader.timestamp;
                    // With a max age of one day (86,400,000 ms) and a timestamp two days old, the
                    // age is 172,800,000 ms, so the result is STALE and null is returned; a
                    // timestamp in the future (negative age) is stale too, and a max age of 0 or
                    // less skips the check.
                    if ((maxAgeMilliSecs > 0) && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistState.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistState.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file gives NOT_FOUND while other read errors give ERROR_LOADING.
                setStatus(PlaylistState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Works from any component with a ContextWrapper because it reads the same private preferences
     * file that the service writes.
     */
    static PlaylistState readStatus(ContextWrapper contextWrapper) {
        PlaylistState status = PlaylistState.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing key gives UNKNOWN. A stored name that is not a PlaylistState constant makes
        // valueOf throw IllegalArgumentException.
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            status = PlaylistState.valueOf(sharedPreferences.getString(STATUS, PlaylistState.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistState.EXPANDING;
    }

    /**
     * These read the stored status, so they report the last recorded state even when no service
     * instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistState status = readStatus(contextWrapper);
        return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistState status = readStatus(contextWrapper);
        return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed or replace the playlist that EXPAND and SAVE use without running LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
