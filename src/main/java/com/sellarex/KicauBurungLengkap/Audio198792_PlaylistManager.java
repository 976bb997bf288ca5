/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose action names start with the prefix from
 * getActionPrefix. Every state change goes through setStatus, which keeps the state in a field and
 * in private SharedPreferences, so the static helpers can read the latest state from any context.
 * The last loaded or expanded playlist is held in a static field: LOAD fills it, EXPAND reads it
 * and replaces it with the built result, and SAVE writes it out. CANCEL is caught in
 * onStartCommand, which flags the service and its running loader or expander before stopping.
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

public class Audio198792_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives each service instance, which an IntentService ends once its
     * queue is empty; other classes reach it through the static getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile, as are the loader, expander and cancel flag, because onStartCommand and onDestroy
     * touch them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio198792_PlaylistManager() {
        super("Audio198792_PlaylistManager");
    }

    /**
     * Reads the file into a fresh loader, kept in the field so CANCEL can reach it, and returns
     * the playlist only when the load neither failed nor was cancelled and the saved copy is young
     * enough; otherwise it returns null. With maxCacheTime 86,400,000 (one day) and a file stamped
     * two days before the start, cacheAge is 172,800,000, so status becomes STALE and nothing is
     * returned. A maxCacheTime of 0 skips the age test.
     */
    private Playlist loadPlaylist(String filename, long maxCacheTime) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before loading, so the time spent reading does not count
                // toward the age.
                long startLoadTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadTime = loader.timestamp;
                    long cacheAge = startLoadTime - loadTime;
                    // A negative age means the file's timestamp lies after the start time; it is
                    // treated as stale, like an over-age file.
                    if ((maxCacheTime > 0) && ((cacheAge < 0) || (cacheAge > maxCacheTime))) {
                        setStatus(PlaylistState.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistState.FRESH);
                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own state, NOT_FOUND, rather than the general load
                // error.
                setStatus(PlaylistState.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Keeps the in-memory status, used by broadcastError and the PLAYLIST_NOT_LOADED extra, in
     * step with the stored copy that readStatus returns.
     */
    private void setStatus(PlaylistState stat) {
        status = stat;
        saveStatus("STATUS", stat);
    }

    private void saveStatus(String entry, PlaylistState stat) {
        SharedPreferences prefs;
        prefs = getSharedPreferences("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(entry, stat.name());
                // commit writes synchronously, so a readStatus call made right afterward by
                // another component sees the new state.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Writes the playlist through a loader built around it. A null playlist, or a null or empty
     * filename, skips writing and reports ERROR_SAVING. On success it broadcasts PLAYLIST_SAVED
     * with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistState.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistState.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistState.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistState.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Broadcasts
    private void broadcastPlaylistSaved(String filename) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * Sends the ERROR broadcast carrying the current status name, so callers must set the failure
     * state first; filename and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.broadcast.ERROR");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intentBroadcast.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intentBroadcast.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intentBroadcast);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is mapped
     * back to its value.
     */
    static PlaylistState readStatus(ContextWrapper mainContext) {
        PlaylistState stat = PlaylistState.UNKNOWN;

        SharedPreferences prefs;
        prefs = mainContext.getSharedPreferences("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains("STATUS"))
                stat = PlaylistState.valueOf(prefs.getString("STATUS", PlaylistState.UNKNOWN.name()));
        }
        return stat;
    }

    // Get-set methods.
    public static String getActionPrefix() {
        return "com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.";
    }

    /**
     * These helpers read the stored status rather than the field, so they work without a running
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper mainContext) {
        PlaylistState stat = readStatus(mainContext);
        return ((stat == PlaylistState.LOADING) || (stat == PlaylistState.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper mainContext) {
        PlaylistState stat = readStatus(mainContext);
        return stat == PlaylistState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper mainContext) {
        PlaylistState stat = readStatus(mainContext);
        return (stat == PlaylistState.SAVING) || (stat == PlaylistState.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader is left alone so a write in progress is not marked
        // cancelled; otherwise a running load or save is flagged CANCELLED.
        if(status != PlaylistState.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if(expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            // For LOAD, a missing or empty filename fails at once. Otherwise the outcome picks one
            // broadcast: ERROR with CANCELLED_LOADING if anything was cancelled, PLAYLIST_LOADED
            // with the playlist id on success, or PLAYLIST_NOT_LOADED carrying the status left by
            // loadPlaylist.
            if ("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistState.LOADING);
                final String filename = intent.getStringExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME");
                // One day by default.
                long maxCacheTime = intent.getLongExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Cancellation is checked before the result, so a playlist read just before
                    // CANCEL arrived is still dropped.
                    playlist = loadPlaylist(filename, maxCacheTime);
                    // Check for cancelled.
                    if (cancelled
                        || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast goes out, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", filename);
                            intentBroadcast.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                    } else {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.STATUS", status.name());
                        intentBroadcast.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                }
            } else if ("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist from four string-array resources named by id
                // extras, and carries over the current playlist's index, position, shuffle mode
                // and repeat mode.
                setStatus(PlaylistState.EXPANDING);
                playlist = null;
                // This local hides the static field of the same name, which is why the field is
                // later written through the class name.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = currentPlaylist.id;

                    // Each id defaults to 0 and must name a string array resource for
                    // getStringArray to return it.
                    filesResId = intent.getIntExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING
                    // instead of writing.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Check for cancelled.
                    if(cancelled) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                expander.currentIndex = currentPlaylist.currentIndex;
                                expander.currentPosition = currentPlaylist.currentPosition;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check for cancelled.
                    if ((expander != null) && expander.isCancelled()) {
                        // The expander's own cancel flag, set by onStartCommand or onDestroy, is
                        // checked after expand because cancellation can arrive while expand runs.
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistState.EXPANDED);
                        // AudioService receives the expanded playlist before the screens do.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Written through the class name because the local at the top of this
                            // branch shadows the static field.
                            Audio198792_PlaylistManager.currentPlaylist = playlist;
                            intentBroadcast.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }

                        // Saving runs after the PLAYLIST_EXPANDED broadcast, so listeners learn of
                        // the expansion even if the save then fails.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistState.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist the static field holds; a null one ends in
                // ERROR_SAVING.
                setStatus(PlaylistState.SAVING);
                final String filename = intent.getStringExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.action.CANCEL".equals(action)) {
                // Does nothing; cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL
            // reaches a load or expansion that the worker thread is busy with; the CANCEL intent
            // itself later reaches onHandleIntent and is ignored there.
            if ("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent and supplies the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check so any saved
     * copy is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.action.LOAD", null, context, Audio198792_PlaylistManager.class);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }
}
