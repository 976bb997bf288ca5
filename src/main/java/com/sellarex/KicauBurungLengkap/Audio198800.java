/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls and a
 * seek bar, and drives playback by sending start intents to AudioService. In onStart it binds
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop saves
 * the playlist if needed, unbinds both services and unregisters the receivers. The playlist is
 * either built at once from resource arrays or, when those arrays need expanding, loaded or
 * expanded by Audio198800_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver. Shuffle
 * and repeat modes are stored in shared preferences and copied into both the local playlist and
 * the service's playlist. A row's context menu can set the track as a ringtone, notification or
 * alarm sound after permission steps, share it, download it, or show an info dialog filled by
 * background metadata tasks.
 */
package com.sellarex.KicauBurungLengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and context-menu listener. Playback itself lives in the
 * bound AudioService. This class keeps a local Playlist and hands it to the service whenever a
 * track is started or a loaded list arrives.
 */
public class Audio198800 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean firstStart = true;
    /**
     * One instance is shared by every copy of this activity. isParentReachable asks it, with the
     * "material" key, whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();


    // region Controls
    private AudioService audioService;
    /**
     * Each of the three receivers is non-null exactly while it is registered with
     * broadcastManager. onStart creates and registers one only when the field is null, and onStop
     * unregisters it and sets it back to null, so a start/stop cycle never registers the same
     * receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to true when cacheConnection connects. It is cleared on disconnect and in onStop.
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. While it is null, the download and delete menu actions
     * start AudioCacheService with an intent instead of calling it directly, and cancel and some
     * reset actions do nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Receives the result and error broadcasts from SetRingtoneService while the activity is
     * started.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. Every receiver here is registered through it, so the broadcasts
     * handled are local to the app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Created each time the cache service connects and cancelled in onStop. It lets the background
     * sync stop before the connection it reads is released.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheConnection cacheObserver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It is replaced by the service's own playlist when the two match
     * on connection, and by the manager's current playlist after a load or expansion.
     */
    private Playlist playlist;
    /**
     * The last text given to setTrackTitle. It is kept even while titleView is null, and it is
     * saved across recreation under "StatusText".
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private MenuItem refreshItem;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    // endregion


    // region Variables
    int stationId = -1;
    /**
     * Set from onToolbarSwatchReady when a real swatch colour arrives. It is painted behind the
     * playback controls panel.
     */
    private int toolbarColor;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast that showToast creates on first use and then reuses. Repeated messages update
     * its text and show it again instead of building a new toast each time.
     */
    private Toast toast = null;
    /**
     * Starting tint for the play, pause, skip and time controls. applyColorTheme replaces it with
     * a swatch or theme colour.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons when they are off. applyColorTheme sets it to
     * accentColor or to the theme's secondary colour.
     */
    private int controlColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false. onStop unbinds if either is set, so a
     * binding still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True when the track resource arrays need expansion by the playlist manager. In that case the
     * list is loaded from and saved to a JSON file, and onRestart and onStop take the manager
     * path.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * A pending request to expand the refresh item's action view. showRefreshAction sets it when
     * the menu item does not exist yet, and onCreateOptionsMenu honours it once the item is found.
     */
    private boolean progressRunning;
    /**
     * When set, track 0 is started as soon as both the list and the service are ready.
     * refreshPlaylistView and the service connection clear it after one use.
     */
    private boolean autoPlayFirst;
    /**
     * Index taken from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * refreshPlaylistView or the service connection first has both list and service plays it and
     * resets it to -1, so it plays at most once per launch.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * Feature switches for the row and options menus. Each one gates both adding the menu entry
     * and acting on the chosen entry.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean allowOptionsShare = true;

    /**
     * The phase of the time-label blink. It holds the visibility that the next blinker tick will
     * apply.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper. Dialog changes requested from task callbacks therefore run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time label between visible and invisible. stopTimeBlink ends
     * the blinking and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            // The label may not have been looked up yet, and then ticks do nothing. Starting with
            // titleBlinkVisible false, the first tick hides the label and the second shows it
            // again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing. The runnable reschedules itself on the
     * seek bar only while isPlaying is true, so a pause or stop ends the loop after the next tick.
     */
    private Runnable seekUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position. In that case the time
                    // label shows 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    // endregion


    // region AndromoActivity member overrides
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio198800_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" key to the shared helper.
        return Audio198800.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This branch runs on return from the system screen for modifying system settings. If the
        // permission is now granted, the stored type and track go on to the storage step;
        // otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values were stored by requestWriteSettingsPermission before the settings
                // screen opened. Either being -1 means the request was already cancelled.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSetRingtone(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Play, pause and stop always go to the service as start intents.
        // Previous and next go to the service only while it holds this playlist; otherwise they
        // just move the local cursor.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service before starting, so pressing
                    // play always switches the service to this list.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // The index comes from the playlist's current position, so a track chosen with
                    // previous or next while idle is the one that starts. Without a playlist,
                    // index 0 is sent.
                    intent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Audio198800.getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local cursor moves, and the rows are redrawn so the new
                // current row shows.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Mirrors the previous button. A manual advance reason is passed when only the
                // local cursor moves.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Shuffle toggles between its two modes. Any mode other than SEQUENTIAL counts as
                // on and turns shuffle off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles through three modes: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // and ALL_TRACKS back to OFF. Each step shows its own toast through setRepeatMode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id selects the action, as
        // onCreateContextMenu adds them. An item id of -1 is left to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem entry = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm share one flow. Without write-settings permission
            // the user is first sent to the system screen; after that, storage permission is
            // checked. The group numbers 1 to 3 also serve as the permission request codes.
            case 1:         // ringtone
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:         // notification sound
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:         // alarm sound
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:         // share
                if (allowShare) {
                    // messageId stays 0 whenever a share intent was built. So exactly one of two
                    // things happens: the share sheet opens, or an error toast appears.
                    int messageId = 0;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        entry = playlist.getItem(index);
                        if (entry != null) {
                            String trackInfo = describeTrack(entry);
                            // describeTrack returns an empty string for an item with neither a
                            // title nor a URL. In that case the station name is shared instead.
                            if (trackInfo.length() == 0) {
                                String stationName = AppDefaults.getStationName(this, stationId);
                                trackInfo = getString(R.string.listening_to, stationName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        }
                        else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        messageId = R.string.error_no_playlist;
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    else if (messageId != 0) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 6:         // track info
                // Stores the item and shows spinner dialog 3. onPrepareDialog for dialog 3 then
                // starts the metadata fetch for pendingInfoItem.
                if (playlist != null) {
                    entry = playlist.getItem(index);
                    if (entry != null) {
                        pendingInfoItem = entry;
                        showDialog(3);
                    }
                }
                break;
            case 11:        // autoplay download
                if (playlist != null) {
                    entry = playlist.getItem(index);
                    // Only remote items that are not live streams can be downloaded. The cache
                    // service gets a PendingIntent that plays this row of this playlist, along
                    // with another PendingIntent that starts the manager's load of the saved JSON
                    // file.
                    if (entry != null && entry.isRemote() && !entry.source.isLive()) {
                        // Each PendingIntent takes a fresh request code from IdGenerator.
                        // PendingIntents with equal intents and equal request codes share one
                        // token, and extras do not make intents different, so fresh codes keep
                        // earlier requests from being reused.
                        int reqContext = IdGenerator.next();
                        Playlist p = playlist;
                        String title = entry.title;
                        Intent intent = new Intent("com.sellarex.KicauBurungLengkap.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX", index);
                        intent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            intent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio198800_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.sellarex.KicauBurungLengkap.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio198800_PlaylistManager.createLoadIntent(this,
                                "Audio198800_playlist.json");
                        intent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, reqContext, intent, 0);
                        if (pi != null) {
                            // When the cache is bound, the download with autoplay is requested
                            // directly. Otherwise a DOWNLOAD intent starts AudioCacheService with
                            // the same URL, the autoplay flag and the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(entry.url, false, true, pi);
                            } else {
                                String url = entry.url;
                                Intent dlIntent = new Intent("com.sellarex.KicauBurungLengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", url);
                                dlIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY_INTENT", pi);
                                startService(dlIntent);
                            }
                            Audio198800.getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:        // download
                if (playlist != null) {
                    entry = playlist.getItem(index);
                    // Uses the same remote, non-live rule as the autoplay download, but without
                    // autoplay. It queues directly on the bound cache or starts the service with
                    // the autoplay flag set to false.
                    if (entry != null && entry.isRemote() && !entry.source.isLive()) {
                        if (cacheService == null) {
                            String url = entry.url;
                            Intent dlIntent = new Intent("com.sellarex.KicauBurungLengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", url);
                            dlIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                        else {
                            cacheService.queueDownload(entry.url);
                        }
                    }
                }
                break;
            case 13:        // cancel download
                // Cancelling needs the bound cache. Without it, nothing happens.
                if (playlist != null && cacheService != null) {
                    entry = playlist.getItem(index);
                    if (entry != null) {
                        cacheService.cancelDownload(entry.url);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the chosen row, the same way a row tap does.
            case 15:        // play
                playTrackAt(index);
                Audio198800.getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:        // pause
                // Acts only when the service holds this same playlist and the row is playable. The
                // row index is not sent, so the pause applies to whatever the service is playing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isPlayable(index)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:        // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isPlayable(index)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:        // reset
                // Rewinds the row's saved progress to 0. If the service is on this list and the
                // row is playable, the service also seeks to 0. Otherwise only the cache's saved
                // progress is reset, which needs the bound cache.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isPlayable(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                    }
                    // Rows are redrawn only when one of the branches above actually changed
                    // something.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:        // delete download
                // Deleting falls back to a DELETE intent while the cache is not bound, just as
                // downloads do.
                if (playlist != null) {
                    entry = playlist.getItem(index);
                    if (entry != null) {
                        if (cacheService == null) {
                            String url = entry.url;
                            Intent deleteIntent = new Intent("com.sellarex.KicauBurungLengkap.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", url);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteItem(entry.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its guards skipped the action, so the
        // superclass never sees these items.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores dialog and title state, and then either
        // builds the playlist from resources at once or asks the playlist manager to load it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio198800_activity_title);

        // Inflate the playback controls
        ViewStub playbackControlsStub = findViewById(R.id.music_controls);
        if (playbackControlsStub != null) {
            playbackControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id of its own root instead of taking a new
            // one.
            playbackControlsStub.setInflatedId(View.NO_ID);
            View controls = playbackControlsStub.inflate();
            if (controls == null) {
                playbackControlsStub.setVisibility(View.GONE);
            }
        }

        // Initialize icons for current state
        if (playButton == null) {
            // Buttons are looked up lazily and cached in fields. updatePlayPauseButtons repeats
            // the lookup if a field is still null.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view. It and its adapter are used without null
        // checks on recyclerView in many handlers below.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value of -1 means no station has been chosen yet, so the app default is used.
        if (stationId == -1) {
            stationId = AppDefaults.getStationId(this);
        }

        /*
            Restore saved state
         */
        boolean gettingTrackInfo = false;
        // Reads back exactly the keys that onSaveInstanceState writes. A saved pending item means
        // a track-info fetch was running when the activity was torn down, so it is fetched again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown before the service connects. updateSeekBar later replaces
            // it only when it is null or the no-track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /*
            Look for extra tasks to run on startup
         */
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, which means no track is started automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;


        /*
            Load playlist
         */
        if (!Audio198800_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio198800_track_types, R.array.Audio198800_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // If a track-info dialog is being shown or fetched, a maximum age of 0 is passed.
                // Otherwise the limit is 1000·60·60·24 = 86,400,000 ms.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable list is built at once from the four resource arrays with the
                // stored shuffle and repeat modes. It is shown without waiting for any broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio198800/playlist_9";
                builder = builder.withResources(this,
                        R.array.Audio198800_track_files,
                        R.array.Audio198800_track_titles,
                        R.array.Audio198800_track_descriptions,
                        R.array.Audio198800_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // A manager that is already busy will report through PlaylistManagerReceiver. On a
            // fresh start the expandable flag is computed here, and an expansion in progress shows
            // the refresh action.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio198800_track_types, R.array.Audio198800_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio198800_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));

        // Get display orientation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 means no swatch colour yet, so applyColorTheme takes its colours from the
        // toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Two managed dialogs are used: 2 shows the trackInfo fields, and 3 is a cancellable
        // spinner while those fields are fetched. showDialog creates each one once until
        // removeDialog discards it, and onPrepareDialog runs on every show.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the dialog clear showingTrackInfo.
                                // onPrepareDialog and onSaveInstanceState both check that flag.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the running fetch and removes the dialog,
                        // so the next request creates a fresh one. If no task is running, the
                        // spinner simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing turned off the item is removed. Otherwise it is pinned to the toolbar with
        // a share icon.
        if (!allowOptionsShare) {
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // The refresh item is kept only when needRefreshAction is set. refreshItem holds it so
        // that showRefreshAction and hideRefreshAction can expand or collapse its action view. A
        // request made before the menu existed is applied now.
        if (!needRefreshAction) {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the info task and the blink timer before teardown, so no callback keeps working on
        // this screen's views. The service reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // doDefault marks items the superclass should also handle. Shuffle items always pass
        // through to it, and repeat items do so only when there is no playlist.
        boolean doDefault = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first, because expansion replaces the list and
                // refreshPlaylistView restores the saved position afterward.
                saveListPosition();
                expandPlaylist();
                Audio198800.getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    doDefault = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    doDefault = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    doDefault = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                doDefault = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                doDefault = true;
                break;
            case R.id.share:
                // The share text is built in order of preference. First comes the service's
                // now-playing title wrapped in listening_to, plus the current item's URL if it is
                // shareable. Failing that, the local current item goes through describeTrack. As a
                // last resort the station name is used. For example, title "X" with a shareable
                // URL U gives listening_to("X") + " " + U.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // A title equal to the no-track string is treated as having no title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String stationName = AppDefaults.getStationName(this, stationId);
                    text = getString(R.string.listening_to, stationName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                doDefault = true;
                break;
        }
        boolean handled;
        if (doDefault) {
            handled = super.onOptionsItemSelected(item);
        }
        else {
            handled = true;
        }
        return handled;
    }

    @Override
    public void onPause() {
        // The list position and current track are saved on every pause, so restoreListPosition can
        // scroll back later.
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        if (id == 2) {
            // An empty field hides its heading, line and text. fillTrackInfo empties artist,
            // album and year; only a file's tags (Audio198800TrackInfoListener) fill them.
            if (showingTrackInfo && trackInfoView != null) {
                View view;
                // An empty or missing title is replaced with a fixed "has no title" string.
                titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                TextView textView;
                // Artist, album, year, stream statistics and description all follow the same
                // pattern. When the value is empty, the heading, divider line and text are hidden
                // together; otherwise all three are shown with the text.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only when a description is shown.
                        view = trackInfoView.findViewById(R.id.scrollview);
                        if (view != null) {
                            final ScrollView scroll = (ScrollView) view;
                            // Restore the scroll position once the dialog is laid out
                            scroll.post(new Runnable() {
                                public void run () {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch that suits the item's kind. Live streams use
            // StreamInfoTask, packaged assets use AssetInfoTask on the asset's file descriptor,
            // and other items use StreamMetadataTask. trackInfoTask keeps the running task so it
            // can be cancelled.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // Live streams are queried unless their URL equals lastBadUrl. In that case the
                // dialog is filled with empty metadata at once.
                if (item.source.isLive()) {
                    String url = item.url;
                    if (isNotLastBadUrl(url)) {
                        pendingInfoItem = item;
                        StreamInfoTask.FetchListener listener = new Audio198800TrackFetchListener(this, item);
                        StreamInfoTask fetcher = new StreamInfoTask(listener);
                        trackInfoTask = fetcher;
                        fetcher.execute(url);
                    }
                    else {
                        // Posting the runnable defers it until after onPrepareDialog has returned.
                        handler.post(new Audio198800ShowTrackInfoRunnable(this, item));
                    }
                }
                else {
                    pendingInfoItem = item;
                    TrackInfoListener listener = new Audio198800TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.url;
                            // A dialog restored before the list is back reads the folder from the list's id.
                            String subFolder = playlist != null ? playlist.folder : "Audio198800/playlist_9";
                            // For example, folder "F" and URL "a.mp3" open the asset "F/a.mp3". A
                            // null or empty folder leaves the URL as the path.
                            if (subFolder != null && !"".equals(subFolder)) {
                                path = subFolder + "/" + path;
                            }
                            task.execute(getAssets().openFd(path));
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // the spinner is removed in a posted runnable rather than inside this
                            // callback.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run () {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            }
            else if (handler != null) {
                // If there is no pending item, the error runnable is posted instead of starting a
                // fetch.
                handler.post(new Audio198800ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem submenuItem = sub.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem submenuItem = sub.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Permission handling ----------------------------------------------------------------------------------------------------------------

    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The sound request that is waiting for a permission answer, with -1 meaning none. It is set
     * before any prompt and cleared when the flow finishes or is refused.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, because each request asks for a single
        // permission. The stored index is used with the matching sound type. The pending fields
        // are cleared afterward whatever the outcome, including for codes passed to the
        // superclass.
        boolean handled = false;
        int trackIndex;
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = pendingTrackIndex;
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
        }

        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // On return from the stopped state, an expandable list is refreshed according to the
        // manager's saved status. EXPANDED leads to a new expansion, and SAVED leads to a reload
        // with the 24-hour limit.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistState status = Audio198800_PlaylistManager.readStatus(this);
            if (status == PlaylistState.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistState.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a restart caused by a configuration change. onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves dialog, title and menu state under the keys that onCreate reads back. The
        // info-dialog scroll offset is taken from the live view only while that dialog is showing;
        // otherwise no offset is saved, and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds both services and registers the three local receivers, each only if not already
        // done, and then refreshes the controls. onStop undoes each of these steps.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.sellarex.KicauBurungLengkap.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running. The connection
            // result arrives in audioConnection.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound with a plain intent. Its connection starts the cache sync
            // task.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.sellarex.KicauBurungLengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.sellarex.KicauBurungLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sellarex.KicauBurungLengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.sellarex.KicauBurungLengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.sellarex.KicauBurungLengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sellarex.KicauBurungLengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.sellarex.KicauBurungLengkap.Audio198800.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sellarex.KicauBurungLengkap.Audio198800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sellarex.KicauBurungLengkap.Audio198800.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sellarex.KicauBurungLengkap.Audio198800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sellarex.KicauBurungLengkap.Audio198800.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs now with whatever service reference exists, and runs again when audioConnection
        // connects.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is written back to its JSON file unless the manager is already saving
        // or expanding it.
        if (playlistExpandable) {
            if (!Audio198800_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            // The sync task is cancelled here because the cache connection it reads is released
            // just below.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title label and seek bar makes the next update look them up again.
        titleView = null;
        seekBar = null;
        // Collapses the refresh action and clears progressRunning, so a pending refresh request is
        // not applied after a restart.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarClr, int spinnerClr) {
        // -1 means there is no toolbar colour. The spinner colour is passed on either way, and
        // applyColorTheme treats -1 as a fallback to the theme.
        if (toolbarClr != -1) {
            toolbarColor = toolbarClr;
            LinearLayout controlPanel = findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(spinnerClr);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    // endregion

    @Override
    public void onItemClick(final int position) {
        // Negative positions are ignored. Any other position is played through playTrackAt.
        if (position >= 0) {
            playTrackAt(position);

            Audio198800.getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Only valid rows get a menu. The group id names the action (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share) and the item id is the row position, which
        // onContextItemSelected reads back. The ringtone entry also requires telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem entry = playlist.getItem(position);
            if (entry != null) {
                menu.setHeaderTitle(entry.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * True only when the service exists, a local playlist exists, and Playlist.matches accepts the
     * service's list. Button state, prev/next routing, seeking and the service receiver all depend
     * on this check.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result;
        if (audioService == null || playlist == null
                || !playlist.matches(audioService.getPlaylist())) {
            result = false;
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * This builds "title (artist, album, year)" from the parts that are present; for example,
     * artist "A" and year "2001" give "Song (A, 2001)". A shareable item gets its URL appended
     * after a space. Without a title only the URL is used. The result is wrapped in the
     * listening_to string, and is empty without either.
     */
    private String describeTrack(AudioItem entry) {
        String buffer = "";

        if (entry != null) {
            String title = entry.title;
            if (title != null && title.length() > 0) {
                String artist = entry.artist;
                String album = entry.album;
                String year = entry.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    buffer = title + " (";
                    if (hasArtist) {
                        buffer +=  artist;
                        if (hasAlbum) {
                            buffer += ", " + album;
                        }
                        if (hasYear) {
                            buffer += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        buffer += album;
                        if (hasYear) {
                            buffer += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        buffer += year;
                    }
                    buffer += ")";
                }
                else {
                    buffer = title;
                }
                // For example, title "Song" with no tags and a shareable URL U gives "Song U"
                // before the listening_to wrapping.
                if (entry.isShareable()) {
                    if (buffer.length() > 0) {
                        buffer += " ";
                    }
                    buffer += entry.url;
                }
            }
            else {
                String url = entry.url;
                if (url != null && url.length() > 0) {
                    buffer = entry.url;
                }
            }
        }


        return buffer.length() > 0 ? getString(R.string.listening_to, buffer) : "";
    }

    /**
     * The second step of the sound flow, run once writing settings is allowed. Without storage
     * permission it asks for it, showing a rationale dialog first when the system suggests one,
     * and uses the type as the request code so onRequestPermissionsResult can resume. With
     * permission already granted it calls setRingtoneOrSound at once. The pending fields are kept
     * while waiting and cleared after use.
     */
    private void requestStorageThenSetRingtone(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code read here is the stored pending type,
                                        // which is the code that onRequestPermissionsResult
                                        // switches on.
                                        ActivityCompat.requestPermissions(Audio198800.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // An unknown type falls through and only clears the pending state.
        switch (type) {
            case REQUEST_SET_RINGTONE:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need first. On OK it opens the system write-settings screen for this package,
     * and the answer comes back in onActivityResult with code 50, which reads the stored type and
     * index. The negative button or a cancel drops them.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permIntent.setData(Uri.parse("package:com.sellarex.KicauBurungLengkap"));
                                startActivityForResult(permIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Turns fetched metadata into the dialog fields. With no metadata (null, or the empty
     * instance), only the item's title and description are shown. Otherwise the stream title is
     * added after a blank line, and the stream section lists online status, listener counts, peak,
     * maximum and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata info) {
        String shoutcast = "";
        // Lines are joined with the platform's line separator taken from the system property.
        String endl = System.getProperty("line.separator");
        if (info == null || info == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
        }
        else {
            if (info.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + endl + endl + info.getStreamTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // online is treated as a flag, so any non-zero value reads as online.
            shoutcast = getString(info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + endl
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners) + endl
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + endl
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners) + endl
                    + getString(R.string.metadata_bitrate,
                    info.bitrate);
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once and does the dialog swap in a posted runnable. That runnable
     * removes spinner dialog 3, fills the fields, resets the scroll, and shows dialog 2 with
     * showingTrackInfo set.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run () {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // A newly shown info dialog starts at the top instead of at an earlier saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNotLastBadUrl(item.url);
                }
            });
        }
    }

    /**
     * Shuffle on gets the accent tint; the other modes reset the drawable and get the control
     * tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, stores it under
     * PLAYLIST_MODE, and updates the icon. The service list is reshuffled only when its order
     * differs from the local one, so when both fields hold the same object, a list shuffled just
     * above is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && !(playlist != null ? p.hasSameOrder(playlist) : false)) {
                p.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes to disk before returning, and later getShuffleMode calls read the
                // new value.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and the other modes use the plain repeat drawable.
     * The active modes get the accent tint and OFF gets the control tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode rather than by editing its
     * playlist. The mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back presses
     * and outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dlg = builder.create();

        dlg.show();
    }

    /**
     * A background pass that reconciles each playlist row's cache record with the files on disk
     * and with the service's current playback. It returns whether any record changed, and
     * onPostExecute then redraws the list. The owner field must be set before execute is called.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio198800 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // Queued downloads are resumed only while the network is connected.
                boolean downloadingAllowed = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean matchingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = matchingPlaylist
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = owner.playlist.size();
                    // isCancelled is checked before each row, so a cancel from onStop ends the
                    // loop early.
                    for (int ix = 0; ix < count && !isCancelled(); ++ix) {
                        AudioItem entry = owner.playlist.getItem(ix);
                        if (entry != null) {
                            String uri = entry.url;
                            boolean matchingItem = entry.matches(currentItem);
                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem item = owner.cacheService.getItem(uri);
                                // Pinned items lose their pin when their file is gone. Downloaded items are pinned if the file exists and reset
                                // to NONE if it does not.
                                if (item.cached) {
                                    boolean fileExists = owner.isCachedFileAvailable(item.fileName);
                                    if (!fileExists) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = owner.isCachedFileAvailable(item.fileName);
                                    if (fileExists) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = item.state;
                                if (downloadingAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                    // resume downloads if queued
                                    if (entry.isRemote() && !entry.source.isLive()) {
                                        owner.cacheService.queueDownload(entry.url);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!matchingPlaylist || !matchingItem) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current row becomes STREAMING or PLAYING while it
                            // plays, or PAUSED while it is paused. A stopped service leaves the
                            // row unchanged.
                            if (matchingPlaylist && matchingItem) {
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheState newState = owner.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    owner.cacheService.setItemStatus(uri, newState);
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the file-existence checks run.
                    int count = owner.playlist.size();
                    for (int ix = 0; ix < count && !isCancelled(); ++ix) {
                        AudioItem entry = owner.playlist.getItem(ix);
                        if (entry != null) {
                            String uri = entry.url;
                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem item = owner.cacheService.getItem(uri);
                                if (item.cached) {
                                    boolean fileExists = owner.isCachedFileAvailable(item.fileName);
                                    if (!fileExists) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = owner.isCachedFileAvailable(item.fileName);
                                    if (fileExists) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean. The redraw is skipped when the task was
            // cancelled or nothing changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }




    // region Private methods

    int trackInfoScrollY;
    /**
     * Text for the info dialog. These fields are filled by fillTrackInfo and saved in the instance
     * state, so an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set while spinner dialog 3 is up and saved as a
     * Parcelable, so a recreated activity fetches it again.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task, kept so that cancelling the spinner or destroying the activity
     * can stop it.
     */
    TrackInfoLoader trackInfoTask;
    boolean showingTrackInfo;
    /**
     * A URL that live-stream info fetches skip. The field is volatile, so writes from any thread
     * are visible to the others.
     */
    volatile String lastBadUrl;

    /**
     * A null URL counts as bad, so it is never fetched.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Needs the bound cache, which maps the stored file name to a full path. A null or empty name
     * counts as missing.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null
                && path != null
                && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Takes accentColor from the swatch colour, or from the toolbar theme's primary colour when -1
     * is passed. If -1 is passed and the theme attribute is missing, the previous accentColor
     * stays. controlColor then comes from the theme's secondary colour. Play, pause, prev, next
     * and the labels get the accent; shuffle and repeat get the control colour.
     */
    private void applyColorTheme(int spinnerColor) {
        if (spinnerColor == -1) {
            int attrId = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (attrId != 0) {
                spinnerColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, attrId));
                accentColor = spinnerColor;
            }
        }
        else {
            accentColor = spinnerColor;
        }

        controlColor = accentColor;
        int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            controlColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, attrId),
                    accentColor);
        }

        ImageView iconView;
        iconView = findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        iconView = findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Before API level 23 there is no runtime grant for writing system settings, so the check
     * always passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A device without a phone radio reports PHONE_TYPE_NONE. A missing TelephonyManager counts as
     * having telephony.
     */
    private  boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * MEDIA_MOUNTED means external storage is mounted with read and write access. Sound setting is
     * refused otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only while playing and while the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThis = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The last step of the sound flow. It requires mounted storage, a valid row, a non-live item,
     * and telephony when the type is ringtone, and each failure shows its own toast.
     * SetRingtoneService then receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(final int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem entry =
                    playlist.isValidIndex(position)
                            ? playlist.getItem(position)
                            : null;
            if (entry != null) {
                if (entry.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.AUDIO_ITEM", entry);
                intent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the label cannot be found, so the text still reaches
        // onSaveInstanceState.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lowercases "Audio" and appends a suffix, so it always returns "audio_event".
     */
    private static String getEventName() {
        String prefix = "Audio";
        return prefix.toLowerCase() + "_event";
    }

    /**
     * Builds an automatically expanding playlist with the stored modes and sets it as the
     * manager's current playlist. It then starts the EXPAND action with the four resource array
     * ids and the JSON file name to save to afterward. PlaylistManagerReceiver handles the outcome
     * and hides the refresh action.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sellarex.KicauBurungLengkap.Audio198800.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio198800_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio198800/playlist_9";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio198800_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio198800_track_files);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio198800_track_titles);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio198800_track_descriptions);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio198800_track_types);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", "Audio198800_playlist.json");
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches an adapter on the first call and swaps the playlist on later ones, then restores
     * the saved scroll position. A pending auto-play runs only if the service is stopped, or
     * paused on a different list: isStopped() || (isPaused() && !sameList). A service paused on
     * this same list is left alone.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio198800));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Preferences holding the mode settings under one fixed name. The list position is kept
     * separately in the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.sellarex.KicauBurungLengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode falls back to OFF when the key is missing. So the playlist and service values
     * are consulted only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(name);
        }


        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int value = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(value);
            }
        }
    }

    /**
     * NO_POSITION, meaning no row is fully visible, is saved as 0. The playlist's playback state
     * name and current index are stored alongside it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int value = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (value == RecyclerView.NO_POSITION) {
                value = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", value);
                    if (playlist != null) {
                        String playerStateName = playlist.playbackState.name();
                        editor.putString("playerState", playerStateName);
                        value = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", value);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the JSON file, accepting it only if it is within maxAge
     * milliseconds. PlaylistManagerReceiver takes PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.sellarex.KicauBurungLengkap.Audio198800.PlaylistManager.action.LOAD", null,
                this, Audio198800_PlaylistManager.class);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME",
                "Audio198800_playlist.json");
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // start the loader
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.sellarex.KicauBurungLengkap.Audio198800.PlaylistManager.action.SAVE", null,
                this, Audio198800_PlaylistManager.class);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME",
                "Audio198800_playlist.json");
        // The intent carries only the file name, so the list is handed over through the manager's
        // current playlist before the SAVE action starts.
        Audio198800_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ends the blink and leaves the time label visible, whatever phase it was in.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the local cursor, gives the service this playlist, and sends PLAY with the index. The
     * item is looked up through the adapter, so a row the adapter cannot return does nothing. If
     * the service is not bound yet, the same intent is used to bind; otherwise the controls
     * refresh at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(index)
                : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes updateSeekBar take the service's now-playing text for
                // the new track.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu item exists. Otherwise progressRunning
     * defers the request to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        }
        else {
            // Remember to show it once the menu item exists
            progressRunning = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    /**
     * Brings every control in line with the service. When the service is missing or on another
     * list, the controls reset to idle and the rows redraw. Otherwise the bar's maximum is the
     * duration, position and both times are set, and the once-a-second updater starts while
     * playing. A new change listener is installed on each call.
     */
    private void updateSeekBar() {
        // Get all controls and subscribe to events as necessary
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Idle state: a disabled bar at 0, play visible, both times at 0:00, the no-track
            // title, and no blinking.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when nothing meaningful is shown, so text such as an
                // error message set by the receiver stays.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String text;
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTime(text);
                text = "0:00";
                int duration = audioService.getDuration();
                // A duration of -1 means unknown, and 0:00 is shown.
                if (duration != -1) {
                    text = TimeFormatter.format(duration);
                }
                setTotalTime(text);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. The time label follows the drag even when the seek is
                    // not sent because the service is on another list.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String text = TimeFormatter.format(progress);
                        setCurrentTime(text);
                    }
                }
            };
            seekBar.setOnSeekBarChangeListener(listener);
            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    // endregion

    // region Controls
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef. Once it connects, the controls
            // are synced, and a service paused on this list starts the blink.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist other = audioService.getPlaylist();
                    // An empty service receives this list. A matching one replaces the local list,
                    // so both sides share one object and the adapter is pointed at it. A different
                    // non-empty list is left alone.
                    if (other == null || other.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);
                    }
                    else {
                        boolean mergePlaylist = playlist.matches(other);
                        if (mergePlaylist) {
                            playlist = other;
                            audioService.trackIndex = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(other);
                            }
                        }
                    }

                    // Unlike refreshPlaylistView, auto-play here does not check whether the
                    // service is already playing.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    }
                    else if (autoPlayFirst) {
                        playTrackAt(0);
                        autoPlayFirst = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the service reference stays as it was.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache is pointed at its data files before the sync task reads it. Each
            // connection starts a new sync task and replaces the reference to any earlier one.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio198800_cache.dat");
            // The rows' cache states are brought in line once the cache is reachable.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio198800.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Reflects service broadcasts in the controls. Nothing is done unless the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.sellarex.KicauBurungLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.STATE");
                intent.getIntExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name makes it throw IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Update the controls for the pending track
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused blinks the current time until Preparing, Playing or Stopped ends the
                    // blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopped blanks the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows, so per-row playback indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.sellarex.KicauBurungLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.sellarex.KicauBurungLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.sellarex.KicauBurungLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped, a real
                // title that is already showing is replaced with an empty string.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            }
            else if ("com.sellarex.KicauBurungLengkap.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.sellarex.KicauBurungLengkap.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current playlist
     * with the stored modes, pass it to the service through relocatePlaylist, and redraw. LOADED
     * also saves the list back. NOT_LOADED falls back to expansion, and an ERROR_EXPANDING status
     * hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellarex.KicauBurungLengkap.Audio198800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the playlist field is replaced. It stays true only when a service
                // exists and its playlist is null or matches the old local list, following a ==
                // null || (b != null && !c).
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio198800_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    relocatePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load writes the list, now carrying the stored modes,
                    // back to the JSON file.
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.sellarex.KicauBurungLengkap.Audio198800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.sellarex.KicauBurungLengkap.Audio198800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                // The same rule as for LOADED, checked against the list shown before the
                // expansion.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio198800_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    relocatePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Hidden even when the manager had no playlist to hand over.
                hideRefreshAction();
            }
            else if ("com.sellarex.KicauBurungLengkap.Audio198800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.sellarex.KicauBurungLengkap.Audio198800.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws for a status name that is not a PlaylistState. Only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistState status = PlaylistState.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.sellarex.KicauBurungLengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Hands the loaded playlist to the audio service, keeping the track it is currently on
    private void relocatePlaylist(Playlist list) {
        // Used only when the service already has a list. If that list differs from the local one
        // but matches the new one, the service's current item is found in the new list: by the old
        // index if it still points at the playing item, otherwise by the item itself, otherwise by
        // its URL. The playback state is carried over on every path that does not return.
        if (audioService != null && list != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.sameAs(playlist)) {
                    // An unrelated list in the service is left in place, and the method returns
                    // before touching the service.
                    if (!current.matches(list)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // For example, if the old index is 3 but the service is playing a different
                    // item, the item is looked up in list, first directly and then by URL. A
                    // result of -1 from both leaves list's cursor unchanged, because isValidIndex
                    // rejects it.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = list.indexOf(item);
                            if (index == -1) {
                                index = list.indexOfUrl(item.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                list.playbackState = audioService.getPlaybackState();
            }
            // Every path that does not return leaves the service holding list with trackIndex 0,
            // including the case where the service had no list before.
            audioService.setPlaylist(list);
            audioService.trackIndex = 0;
        }
    }
    // endregion

}
