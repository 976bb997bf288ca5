/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported through local broadcasts, and the latest PlaylistState is kept in
 * private shared preferences so other components can poll it through the static readStatus
 * helpers. onHandleIntent branches on the intent action. A load reads a file through a
 * PlaylistLoader and checks its age. An expand builds a new playlist from the static
 * currentPlaylist plus four string-array resources and can save it afterwards. A save writes
 * currentPlaylist to a file. Cancellation arrives through onStartCommand on the main thread and
 * reaches the worker through volatile fields.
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

public class Audio198794_PlaylistManager extends IntentService {

    /**
     * This preferences file holds a single entry under KEY_STATUS: the name of the status most
     * recently passed to setStatus.
     */
    private static final String PREFS_FILE_NAME = "com.sellarex.KicauBurungLengkap.Audio198794.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.sellarex.KicauBurungLengkap.Audio198794.PlaylistManager.";
    /**
     * Extras are keyed with this prefix, not ACTION_PREFIX, so anything building or reading these
     * intents must use EXTRA_PREFIX plus the argument name.
     */
    private static final String EXTRA_PREFIX = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.";

    private static final String ACTION_SUFFIX_LOAD = "action.LOAD";
    private static final String ACTION_LOAD = ACTION_PREFIX + ACTION_SUFFIX_LOAD;
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_SUFFIX_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_SUFFIX_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SUFFIX_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SUFFIX_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_SUFFIX_ERROR = "broadcast.ERROR";

    private static final String MESSAGE_ARG_FILENAME = "FILENAME";
    private static final String MESSAGE_ARG_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
    private static final String MESSAGE_ARG_STATUS = "STATUS";
    private static final String MESSAGE_ARG_PLAYLIST_ID = "PLAYLIST_ID";
    private static final String MESSAGE_ARG_FILES_RES_ID = "FILES_RES_ID";
    private static final String MESSAGE_ARG_TITLES_RES_ID = "TITLES_RES_ID";
    private static final String MESSAGE_ARG_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
    private static final String MESSAGE_ARG_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
    private static final String MESSAGE_ARG_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";

    /**
     * Used as the maximum age only when a load intent carries no max-age extra; intents from
     * createLoadIntent always carry 0.
     */
    private static final long TWENTY_FOUR_HOURS_MILLISECS = 86400000L;

    /**
     * Static, so it outlives one service instance and is shared by every instance; expand and save
     * act on it, and successful loads and expands replace it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. status mirrors the persisted value and is what
     * error and not-loaded broadcasts report.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    /**
     * Per instance and never cleared; a new service instance starts with false.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    public Audio198794_PlaylistManager() {
        super("Audio198794_PlaylistManager");
    }


    /**
     * @return     The status of the most recent operation
     */
    static PlaylistState readStatus(final ContextWrapper context) {
        // Stays UNKNOWN when no status has ever been stored.
        PlaylistState status = PlaylistState.UNKNOWN;
        final SharedPreferences settings
                = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (null != settings && settings.contains(KEY_STATUS)) {
            final String stringStatus = settings.getString(KEY_STATUS, PlaylistState.UNKNOWN.name());
            // The stored name must match a PlaylistState constant, because valueOf throws
            // IllegalArgumentException otherwise.
            status = PlaylistState.valueOf(stringStatus);
        }
        return status;
    }


    /**
     * The answer comes from the persisted status, so it reflects the last setStatus call of any
     * instance rather than whether a worker thread is actually running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        boolean loading = false;
        final PlaylistState status = readStatus(context);
        if (status == PlaylistState.LOADING || status == PlaylistState.EXPANDING) {
            loading = true;
        }
        return loading;
    }

    static boolean isExpanding(final ContextWrapper context) {
        boolean working = false;
        final PlaylistState status = readStatus(context);
        if (status == PlaylistState.EXPANDING) {
            working = true;
        }
        return working;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        boolean working = false;
        final PlaylistState status = readStatus(context);
        if (status == PlaylistState.SAVING || status == PlaylistState.EXPANDING) {
            working = true;
        }
        return working;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Seeds the playlist that ACTION_EXPAND and ACTION_SAVE act on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio198794_PlaylistManager.currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Creates an intent to load a playlist from a file.
     *
     * @param context   The calling context.
     * @param filename  Name of the file from which the playlist should be loaded.
     * @return          The intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        //
        // A playlist on disk has no maximum lifespan.
        //
        final long maxAgeMillis = 0L;
        // The explicit component sends the intent to this service; the extras are read back in
        // onHandleIntent, where a max age of 0 makes loadPlaylist skip its staleness check.
        final Intent intent = new Intent(ACTION_PREFIX + ACTION_SUFFIX_LOAD
                , null, context, Audio198794_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + MESSAGE_ARG_FILENAME, filename);
        intent.putExtra(EXTRA_PREFIX + MESSAGE_ARG_MAX_AGE_MILLISECS, maxAgeMillis);

        return intent;
    }



    @Override
    public void onCreate() {
        super.onCreate();

        //
        // Create our local broadcast manager.
        //
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //
        // Unless a save is in progress, tell a running file operation that it should stop.
        //
        if (status != PlaylistState.SAVING) {
            // Only a load is cancelled here, by writing the loader state directly.
            if (null != playlistLoader
                    && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // This check sits outside the SAVING test, so a running or pending expander is cancelled
        // even while a save is in progress.
        if (null != playlistExpander
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistState.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PREFIX + MESSAGE_ARG_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_PREFIX + MESSAGE_ARG_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS_MILLISECS);
                // A null or empty filename skips loading entirely and ends in ERROR_LOADING with
                // an error broadcast.
                if (null != filename && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the load result. Even when loadPlaylist returned a
                    // playlist, the status becomes CANCELLED_LOADING, an error is broadcast and
                    // currentPlaylist is left unchanged.
                    if (cancelled
                            || (null != playlistLoader && playlistLoader.isCancelled())
                            || (null != playlistExpander && playlistExpander.isCancelled())) {
                        setStatus(PlaylistState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // On success the status stays FRESH from loadPlaylist. currentPlaylist is
                    // replaced before the broadcast is sent, so receivers calling
                    // getCurrentPlaylist see the new one.
                    if (null != playlist) {
                        // Broadcast to notify interested parties that this playlist has been loaded.
                        if (null != playlist) {
                            final Intent pLoadIntent = new Intent();
                            pLoadIntent.setAction(ACTION_PREFIX + BROADCAST_SUFFIX_PLAYLIST_LOADED);
                            pLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            pLoadIntent.putExtra(EXTRA_PREFIX + MESSAGE_ARG_FILENAME, filename);
                            pLoadIntent.putExtra(EXTRA_PREFIX + MESSAGE_ARG_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(pLoadIntent);
                        }
                        return;
                    }
                    // Broadcast to notify interested parties that the playlist has *NOT* been loaded.
                    final Intent pNotLoadIntent = new Intent();
                    pNotLoadIntent.setAction(ACTION_PREFIX + BROADCAST_SUFFIX_PLAYLIST_NOT_LOADED);
                    pNotLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    pNotLoadIntent.putExtra(EXTRA_PREFIX + MESSAGE_ARG_STATUS, status.name());
                    pNotLoadIntent.putExtra(EXTRA_PREFIX + MESSAGE_ARG_FILENAME, filename);
                    broadcastManager.sendBroadcast(pNotLoadIntent);
                } else {
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistState.EXPANDING);
                //
                // To expand a playlist, the files, title, description and track-types resources
                // are added to the currently-loaded playlist - generating thereby an expanded
                // playlist.
                //
                final Playlist oldPlaylist = currentPlaylist;
                // The playlist is read once into a local so the whole expansion works on one
                // playlist; with none loaded, the result is ERROR_EXPANDING and an error broadcast
                // with neither filename nor id.
                if (null != oldPlaylist) {
                    final String playlistId = oldPlaylist.id;
                    Playlist newPlaylist = null;
                    // All four resource-id extras must name string arrays. A missing extra gives
                    // 0, which is never a valid resource id, and getStringArray rejects it with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + MESSAGE_ARG_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + MESSAGE_ARG_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + MESSAGE_ARG_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + MESSAGE_ARG_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_PREFIX + MESSAGE_ARG_FILENAME);
                    // saveAfter needs the flag and a filename other than "". A null filename
                    // passes this test, so with the flag set savePlaylist receives null and ends
                    // in ERROR_SAVING after the expanded broadcast.
                    final boolean saveAfter = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_PREFIX + MESSAGE_ARG_SAVE_AFTER_EXPANDING, false))
                            ? true : false;

                    // The cancelled flag is checked only once, before building. A cancel that
                    // arrives during expand is caught afterwards through the expander's own
                    // cancelled state.
                    if (cancelled) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (null != res) {
                            // The expander takes the old id and title, and the lines below copy
                            // the current index, position, shuffle and repeat modes, so the
                            // expanded playlist keeps the old one's place and modes.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (null != playlistExpander) {
                                String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.currentIndex = oldPlaylist.currentIndex;
                                playlistExpander.currentPosition = oldPlaylist.currentPosition;
                                playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
                                playlistExpander.repeatMode = oldPlaylist.repeatMode;
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }


                    // A cancel from onStartCommand or onDestroy during expand discards the result.
                    // currentPlaylist is not replaced and AudioService is not told.
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // AudioService is notified before currentPlaylist is replaced and before the
                    // broadcast goes out.
                    if (null != newPlaylist) {
                        setStatus(PlaylistState.EXPANDED);
                        //
                        // Notify the audio service.
                        //
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // Broadcast to notify interested parties that this playlist has been expanded.
                        if (null != newPlaylist) {
                            final Intent pExpandIntent = new Intent();
                            pExpandIntent.setAction(ACTION_PREFIX + BROADCAST_SUFFIX_PLAYLIST_EXPANDED);
                            pExpandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            pExpandIntent.putExtra(EXTRA_PREFIX + MESSAGE_ARG_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(pExpandIntent);
                        }
                        //
                        // If we're meant to save the expanded playlist too, do so.
                        //
                        if (saveAfter) {
                            // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
                            // overwriting EXPANDED. A failed save sends an error broadcast after
                            // the expanded broadcast has already gone.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistState.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. A null currentPlaylist, or a
                // null or empty filename, ends in ERROR_SAVING.
                setStatus(PlaylistState.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + MESSAGE_ARG_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }


    /**
     * Note that stopping the service cancels any outstanding Loading or Expanding operations,
     * so this method calls stopSelf() immediately after setting the "cancelled" flag.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can take effect
        // while the worker is still busy with an earlier intent.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The loader is cancelled by writing its state field directly, while the expander
                // exposes cancel().
                cancelled = true;
                if (null != playlistLoader) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                // stopSelf with no start id stops the service whatever intents are still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }

        // Every intent, including a cancel, is still handed to super, which queues it. The empty
        // ACTION_CANCEL branch in onHandleIntent makes that a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param maxAge    Maximum age of the stored playlist in milliseconds; 0 means no limit.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        // A fresh loader replaces the field, so onStartCommand and onDestroy cancel the operation
        // now running rather than an earlier one.
        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader) {
            try {
                final long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader was cancelled or failed without throwing, null is returned and no
                // status is set here.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Elapsed time is the load start minus the stored timestamp. Example: with
                    // maxAge 86400000 and a playlist saved 25 hours earlier, elapsed is 90000000,
                    // which is above maxAge, so the status is STALE and null is returned. A
                    // negative elapsed, meaning a timestamp in the future, is also STALE, and a
                    // maxAge of 0 skips the check.
                    final long elapsed = startTime - playlistLoader.timestamp;
                    if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
                        //
                        // The stored playlist is older than the allowed maximum age.
                        //
                        setStatus(PlaylistState.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistState.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent runs its
                        // cancellation check, so it can receive a playlist whose load is then
                        // reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                     }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistState.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistState.ERROR_LOADING);
            }
        }
        return playlist;
    }



    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistState.SAVING);
            // The loader field is replaced so onDestroy can see it, and onDestroy leaves it alone
            // while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (null == playlistLoader) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistState.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistState.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * The field is updated for this instance's broadcasts and then persisted for readStatus
     * callers.
     */
    private void setStatus(final PlaylistState status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + BROADCAST_SUFFIX_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + MESSAGE_ARG_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }


    private void saveStatus(final String key, final PlaylistState status) {
        final SharedPreferences settings
                = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (null != settings) {
            final SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before the following broadcast is sent.
                editor.commit();
            }
        }
    }


    /**
     * The status extra is whatever setStatus last recorded. Filename and playlist id are added
     * only when they are non-null, so receivers must allow for either extra being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + BROADCAST_SUFFIX_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + MESSAGE_ARG_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_PREFIX + MESSAGE_ARG_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PREFIX + MESSAGE_ARG_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }


}
