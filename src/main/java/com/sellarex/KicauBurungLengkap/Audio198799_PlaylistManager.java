package com.sellarex.KicauBurungLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads a playlist from the file system, expands an
 * in-memory playlist from the resource arrays packaged with the application,
 * or saves the current playlist to a file. Results are sent to the
 * application with <code>LocalBroadcastManager</code>, and the last known
 * status is kept in the private <code>SharedPreferences</code> of the
 * application.
 */
public class Audio198799_PlaylistManager extends IntentService {

    /**
     * Actions to respond to. The latest active background work can be cancelled
     * by sending an intent using the <code>CANCEL</code> action.
     */
    public static final String
            ACTION_LOAD = "com.sellarex.KicauBurungLengkap.Audio198799.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.sellarex.KicauBurungLengkap.Audio198799.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.sellarex.KicauBurungLengkap.Audio198799.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.sellarex.KicauBurungLengkap.Audio198799.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts go out through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this process get them.
     */
    public static final String BROADCAST_ERROR = "com.sellarex.KicauBurungLengkap.Audio198799.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.sellarex.KicauBurungLengkap.Audio198799.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sellarex.KicauBurungLengkap.Audio198799.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sellarex.KicauBurungLengkap.Audio198799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.sellarex.KicauBurungLengkap.Audio198799.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Current application status. Initialized to <code>UNKNOWN</code>
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;

    /**
     * The status is kept under STATUS in this private preferences file, so other components can
     * read it through readStatus without binding to the service.
     */
    private static final String PREFS_NAME = "com.sellarex.KicauBurungLengkap.Audio198799.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Static so the loaded or expanded playlist outlives this service instance and is shared by
     * the whole process.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread in onHandleIntent replaces these while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Optional extra used with local broadcasts. Returns the current status name when
     * a local broadcast is sent.
     */
    public static final String EXTRA_STATUS = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.STATUS";

    /**
     * Optional extra sent with the "load" intent indicating the maximum time in milliseconds that may
     * elapse between the last time the file was saved and the current time. Defaults to <code>DateUtils.DAY_IN_MILLIS</code>.
     * Has no effect on resource-based playlists served up with the <code>EXPANDING/EXPANDED</code> operations.
     * A value of <code>0L</code> or less disables the age check.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra sent with actions/intents related to file I/O providing the file name of the playlist
     * to be loaded or saved to disk.
     */
    static final String EXTRA_FILENAME = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME";

    /**
     * Optional extra returned with loaded, expanded and error broadcasts identifying the playlist id string.
     */
    static final String EXTRA_PLAYLIST_ID = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private LocalBroadcastManager broadcaster;
    /**
     * Set by onStartCommand on the main thread and read by the worker thread.
     */
    private volatile boolean cancelled;

    public Audio198799_PlaylistManager() {
        super("Audio198799_PlaylistManager");
    }

    /**
     * Creates the intent required to load the playlist with the supplied file name,
     * without any limit on the age of the file.
     * @param context context used to create the intent
     * @param fileName name of the playlist file to load
     * @return intent to load the playlist
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio198799_PlaylistManager.ACTION_LOAD, null,
                context, Audio198799_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0L turns off the age check in loadPlaylist, unlike the one-day default used when the
        // extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file, rejects it when it is older than maxAge, then reads it. Returns null when
     * the file is stale, missing or unreadable, each with its own status. It also returns null
     * when the loader reports cancelled or finished after opening, and then leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        store = new Playlist.PlaylistLoader();
        if (store == null) return null;
        Playlist playlist = null;
        PlaylistState newStatus;
        try {
            // The clock is read before opening, so time spent opening does not add to the file's
            // age.
            long now = System.currentTimeMillis();
            store.load(this, filename);
            if (!store.isCancelled() && !store.hasFailed()) {
                long ago = now - store.timestamp;
                // A negative age means the save time is in the future, and it is treated as stale
                // too. Example: maxAge 86,400,000 (one day) and a file saved 25 hours ago gives
                // ago 90,000,000, so the status is STALE and null is returned.
                if (maxAge > 0L && (ago < 0L || ago > maxAge)) {
                    setStatus(PlaylistState.STALE);
                    return playlist;
                }
                playlist = store.getPlaylist(this);
                setStatus(PlaylistState.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        }
        catch (FileNotFoundException fnfe) {
            newStatus = PlaylistState.NOT_FOUND;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            newStatus = PlaylistState.ERROR_LOADING;
        }
        setStatus(newStatus);
        return playlist;
    }

    /**
     * Last known status for the playlist manager.
     * @param context Context to use for accessing shared preferences
     * @return last known status, or <code>PlaylistState.UNKNOWN</code>
     */
    static PlaylistState readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status was ever stored. A stored name must match a
        // PlaylistState constant, because valueOf throws IllegalArgumentException otherwise.
        PlaylistState status = PlaylistState.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            status = PlaylistState.valueOf(settings.getString(STATUS, PlaylistState.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Shared prefix of the ACTION_ and BROADCAST_ strings and must stay in step with them. The
     * EXTRA_ keys do not use it.
     */
    public static String getActionPrefix() {
        return "com.sellarex.KicauBurungLengkap.Audio198799.PlaylistManager.";
    }

    /**
     * The playlist is available to the entire process once it's
     * loaded into memory or expanded at runtime from the resources
     * packaged with the application.
     * @param playlist a playlist loaded into memory
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio198799_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts SAVED. A null playlist, a null or empty file name, or an
     * IOException ends in ERROR_SAVING and an error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistState.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistState.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together, so readStatus and the static helpers see the
     * same value as this instance.
     */
    private void setStatus(PlaylistState newStatus) {
        status = newStatus;
        persistStatus(STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void persistStatus(String property, PlaylistState newValue) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp == null) return;
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) return;
        editor.putString(property, newValue.name());
        // commit writes synchronously, so the status is stored before the following broadcast. It
        // runs on the worker thread, where blocking is acceptable.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, which tells receivers which operation failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is the application currently expanding the in-memory playlist?
     * @param context Context to user for reading state data from preferences
     * @return is the current status <code>PlaylistState.EXPANDING</code>?
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistState.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistState state = readStatus(context);
        return state == PlaylistState.LOADING || state == PlaylistState.EXPANDING;
    }

    /**
     * Is the application expanding or saving a playlist at the current time?
     * @param context Context to user for reading state data from preferences
     * @return is this application expanding and/or saving a playlist at the current time?
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistState state = readStatus(context);
        return state == PlaylistState.SAVING || state == PlaylistState.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save under way is left alone so the file write can finish. A load or an expansion
        // still running is cancelled.
        if (status != PlaylistState.SAVING) {
            if (store != null && (store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();

            // load the requested playlist or expand the resource files included with the APK
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files saved more than a day ago are rejected.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // if playlist loading was interrupted or cancelled
                    if (cancelled || store != null && store.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Covers stale, missing and unreadable files, and EXTRA_STATUS tells them
                        // apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                // expand the current playlist and, optionally, save it after
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistState.EXPANDING);
                // Expansion works from the playlist already in memory, so without one there is
                // nothing to expand.
                Playlist currentPlaylist = Audio198799_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                Resources resources;
                // Each resource id defaults to 0, which names no resource. getStringArray then
                // throws Resources.NotFoundException, so all four extras must be supplied.
                final int
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off. A missing name does not, and savePlaylist then
                // reports ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // if expanding was interrupted or cancelled
                if (cancelled) {
                    setStatus(PlaylistState.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else
                if ((resources = getResources()) != null) {
                    playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                            currentPlaylist.title);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId),
                                titles = resources.getStringArray(titlesResId),
                                descriptions = resources.getStringArray(descriptionsResId),
                                trackTypes = resources.getStringArray(trackTypesResId);
                        // Only the id and title go through the constructor. The other fields are
                        // copied from the current playlist so the expanded one keeps them.
                        playlistExpander.currentIndex = currentPlaylist.currentIndex;
                        playlistExpander.currentPosition = currentPlaylist.currentPosition;
                        playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                        playlistExpander.repeatMode = currentPlaylist.repeatMode;
                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
                // the expander may have been cancelled while it was running
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistState.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistState.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers read the expanded playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving follows the EXPANDED broadcast, so a save failure arrives as a
                    // separate error broadcast.
                    if (saveAfter) savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                // save the specified playlist to the file system
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistState.SAVING);
                Playlist currentPlaylist = Audio198799_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else
                if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class clears the flag, so it lasts for the life of this service
                // instance.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
