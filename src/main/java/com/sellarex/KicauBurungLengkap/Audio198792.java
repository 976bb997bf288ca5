/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, a seek bar and
 * shuffle/repeat indicators, and sends playback to a bound AudioService and downloads to a bound
 * AudioCacheService. onCreate either builds the playlist straight from resource arrays or asks
 * Audio198792_PlaylistManager to load or expand it. The manager's answers arrive as local
 * broadcasts in PlaylistManagerReceiver, which installs the new list, reconciles it with the
 * service's list and redraws the rows. onStart binds both services and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters, so service references and broadcasts
 * only matter between those two calls. Row context menus put the action in the group id and the
 * row in the item id. Setting a ringtone goes through a write-settings check and a
 * storage-permission check before SetRingtoneService is started, and track info goes through
 * progress dialog 3 and then result dialog 2.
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
import android.content.res.AssetFileDescriptor;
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

public class Audio198792 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Static, so it keeps its value across activity instances in the same process.
     */
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent activity can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Darkest vibrant color from the toolbar swatch, kept only when onToolbarSwatchReady gets a
     * value other than -1, and painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Obtained once in onCreate; onStart registers the three receivers with it and onStop
     * unregisters them, so these broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True if there is a pending bind request.
     */
    private boolean bindRequested = false;

    /**
     * Taken from the binder in playerConnection, so it is null until the bind completes and again
     * after onDestroy; nearly every use tests it for null first.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in cacheConnection; code that needs the cache but finds this null
     * falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Blocks a second bindService call in onStart, and tells onStop whether cacheConnection must
     * be unbound.
     */
    private boolean cacheServiceBound;

    /**
     * Non-null only between onStart and onStop; the null test in onStart is what prevents
     * registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered for the two SetRingtoneService result actions in onStart and released in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives load, expand, save and error results from the playlist manager while the activity
     * is started.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created anew each time the cache service connects, and cancelled and dropped in onStop so
     * that a late result does not touch a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled field by field in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; onSaveInstanceState captures it, onPrepareDialog
     * reapplies it, and showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below are what dialog 2 shows; a null or empty value hides that
     * field's heading, divider and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Remembers the item we are retrieving track info for
     */
    AudioItem pendingItem;
    /**
     * Background fetch behind dialog 3; it is cancelled when that dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoLoader infoTask;
    /**
     * Live URL for which dialog 3 skips the stream-info fetch; it survives recreation through the
     * saved state under key "LastBad7Html", and volatile makes a write from any thread visible to
     * the reads in isNotLastBadUrl.
     */
    volatile String lastBadUrl;

    /**
     * True when the resource arrays describe a playlist that must be expanded; then the list is
     * loaded or expanded asynchronously, saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the service exist; playerConnection and
     * refreshList each clear it after acting on it.
     */
    private boolean pendingAutoPlay;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * Set in onCreate; several methods call getAdapter on it without a null test, so they depend
     * on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action whose expanded action view serves as the progress display; null before the
     * menu exists or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Progress should be shown as soon as the refresh item exists; it is kept across recreation so
     * a refresh that is still running shows its progress again.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefresh;

    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it,
     * and the saved state carries it across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own list; load and expand results replace it, and playerConnection may swap
     * it for the service's instance so both share one cursor and state.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection cacheObserver;

    /**
     * Looked up again on every updateSeekBarAndControls call and dropped in onStop, since the view
     * can change between starts.
     */
    private SeekBar seekBar;

    /**
     * The three text views are looked up lazily the first time a setter needs them.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * updatePlayPauseButtons shows exactly one of these two buttons and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One reused Toast, so a quick run of shuffle or repeat messages replaces the text on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Starting value only; applyThemeColors, called from onCreate and onToolbarSwatchReady,
     * replaces both colors before the controls are tinted.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * True from onServiceConnected until a disconnect or onStop; playTrackAt binds again when it
     * is false.
     */
    private boolean serviceBound = false;

    /**
     * Fixed switches for the ringtone, notification, alarm and share entries; each is checked both
     * when the context menu is built and when an item is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the blink; timeBlinker flips it on every tick.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity on the UI thread, so runnables posted from fetch callbacks run
     * where dialogs and views may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Row index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is reset
     * to -1 after one attempt to play it.
     */
    private int autoPlayTrack = -1;
    /**
     * Row waiting for a permission or settings answer; it is paired with pendingRequestCode, and
     * every outcome resets both to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The index of the app's station, named in the share text.
     */
    int stationId = -1;

    /**
     * The request code for the dialog when asking for permission to set a ringtone or sound.
     */
    private int pendingRequestCode = -1;

    /**
     * Last text passed to setTrackTitle; other code compares it with the no_track string to decide
     * whether a new title may overwrite it, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Each tick flips the current time view: with timeVisible false it hides the view and sets the
     * flag, and the next tick shows it again. It starts when playback is paused, and stopTimeBlink
     * stops it with the view left visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Toggle the visibility of the current time
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms through seekBar.postDelayed only while the service reports
     * playing, so polling ends by itself after a pause or stop. A position of -1 means the service
     * has none, and the text then stays "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Note: we are already running in the UI thread
                    int currentPosition = audioService.getPosition();
                    String timeText = "0:00";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Gets the text of what is being played.
     * 
     * @return The now playing text.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Dawn", artist "A", no album and year "1999" give "Dawn (A, 1999)"; a
        // shareable item then gets " " plus its URL. Without a title, a non-empty URL alone is
        // used.
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    // ...then add the closing parenthesis
                    text += ")";
                }
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                text = item.url;
            }
        }
        // An empty result returns "" rather than a formatted sentence, so share callers can detect
        // it and use the station name instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service that can yield null;
            // updateSeekBarAndControls and the steps below test audioService before using it.
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls first reflect
            // whatever list the service already holds.
            updateSeekBarAndControls();
            // If the service is paused on this playlist, restart the blinker
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            // If the service holds a non-empty list matching ours, its instance is adopted so both
            // sides share one cursor and playback state. If it holds a different non-empty list,
            // nothing is handed over and the service keeps that list.
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist != null && otherPlaylist.size() != 0) {
                    if (playlist.matches(otherPlaylist)) {
                        // If it's the same playlist, then make sure we get the same instance
                        playlist = otherPlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);
                }
                // A track from the launching intent takes priority over pendingAutoPlay, and both
                // are cleared so the request runs once. Unlike refreshList, this path plays
                // without first checking whether the service is stopped.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // We are supposed to auto play the first track as soon as we can.
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Refreshed here because getShuffleMode and getRepeatMode can fall back to the
            // service's values, which only exist once the service is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; onStop reads it to decide whether playerConnection must be
            // unbound.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            // The shared "audio_cache.dat" is selected first, then the activity-named cache file
            // is passed for merging and deletion; the sync task starts only after both calls
            // return.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio198792_cache.dat");
            // The rows' cache states are brought in line once the cache is reachable.
            cacheSyncTask = new CacheSyncTask();
            // The task reads all its state through this field, so it has to be set before execute
            // starts doInBackground.
            cacheSyncTask.activity = Audio198792.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Cleared together with the bound flag so that neither refers to the disconnected
            // service.
            cacheObserver = null;
        }
    };

    /**
     * Returns "audio_event"; the lower-casing is done at run time.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets the indicated item as ringtone, notification or alarm ringtone.
     * @param index the playlist index of the item to set
     * @param type the type of sound to set the track as: ringtone, notification or alarm
     */
    private void setAsSound(int index, int type) {
        // Checks run in this order: storage mounted, playlist present, index valid, source not
        // live, and telephony for ringtones. Any failing check shows a toast and returns before
        // SetRingtoneService is started.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null, which ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {

                    // A live source is refused with a toast that names the sound type being set.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones are refused when hasTelephony() is false; notification and alarm
                    // sounds skip this check.
                    if (!hasTelephony()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                                return;
                        }
                    }

                    // The service gets the item, the playlist folder and the RingtoneManager type;
                    // its outcome comes back as a SetRingtoneService broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        // Looked up once and then reused; this field is not cleared in onStop.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Maps the three RingtoneManager type constants to display names; any other value throws
     * IllegalArgumentException, and the callers here only pass those three constants.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private void setTrackTitle(String title) {
        // Remember the text so that it can be restored after a configuration change.
        statusText = title;
        // onStop and playTrackAt clear trackTitleView, so the view is looked up again after
        // either.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds an expander with the same name and modes that onCreate uses, publishes it through the
     * manager's static slot, starts the EXPAND action with the resource array ids and file name,
     * and shows progress. PLAYLIST_EXPANDED or an ERROR_EXPANDING status from the manager ends
     * that progress.
     */
    private void startPlaylistExpand() {
        // Fire off the intent to expand the playlist...
        Intent intent = new Intent("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio198792_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio198792/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The template goes into the manager's static slot before startService is called.
        Audio198792_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio198792_track_files);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio198792_track_titles);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio198792_track_descriptions);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio198792_track_types);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", "Audio198792_playlist.json");
        // The expanded playlist is saved right after expanding.
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Before onCreateOptionsMenu has run this only sets refreshInProgress, and the menu starts
        // the progress later.
        startProgressWhenReady();
    }

    /**
     * Creates the adapter on the first call and only swaps in the playlist later, then restores
     * the saved scroll position. A pending auto-play starts only if the service is stopped, or
     * paused on another playlist; a track paused on this list is left alone, yet the request is
     * still cleared.
     */
    private void refreshList() {
        // Nothing can be shown before onCreate has set up the list view.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio198792));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Example: the user paused track 3 of this list and the activity is reopened with
                // AutoPlayTrack 0; the service is paused on the same list, so nothing plays and
                // the request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                // We are supposed to auto play the first track as soon as we can.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE in one named file shared by instances of this class; the
     * list position lives apart, in the file returned by getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.sellarex.KicauBurungLengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: saved preference, then the activity's playlist, then the service, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Gets the previously saved repeat mode.
     *
     * @return The previously saved repeat mode, or null if none found.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // The stored text comes from RepeatMode.name() in setRepeatMode, so valueOf receives a
            // constant name; any other stored text would make it throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Gets the previously saved shuffle mode.
     *
     * @return The previously saved shuffle mode, or null if none found.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Written by setShuffleMode with ShuffleMode.name(), so the name given to valueOf
            // round-trips.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads the row stored by saveListPosition, defaulting to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int visibleIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(visibleIndex);
            }
        }
    }

    /**
     * Saves the playlist track and the first visible list item to the preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Takes the first fully visible row; NO_POSITION, which occurs for an empty list or
            // when no row is fully visible, is stored as 0.
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == RecyclerView.NO_POSITION) {
                visibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause or the
                    // refresh that called this continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the service's playlist matches this activity's playlist.
     *
     * @return True if the service we have a reference to holds this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // Compares playlists only, so it is also true while the service is stopped or paused on
        // this list; most controls and every AudioServiceReceiver event are gated on it.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Tests whether we have permission to write system settings.
     *
     * @return Returns {@code true} if we have permission or we are running on
     *         a version of OS that does not require permission to write
     *         system settings. Returns {@code false} if not granted.
     */
    private boolean canWriteSettings() {
        // From API 23 the user must grant write-settings access, which Settings.System.canWrite
        // reports; older versions need no grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Starts a progress bar in place of the refresh button if the Refresh menu item is present.
     * Otherwise sets a flag that will cause this method to be called again in
     * onCreateOptionsMenu().
     */
    private void startProgressWhenReady() {
        // With the menu item present, its action view is expanded at once and the flag cleared;
        // otherwise the flag stays true so onCreateOptionsMenu calls this again.
        boolean set = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            set = false;
        }
        refreshInProgress = set;
    }

    /**
     * Stops the progress bar and restores the Refresh menu item if the Refresh menu
     * item is present.
     */
    private void stopProgressWhenReady() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Changes the UI features of the SeekBar (enabled state, max, progress, etc.) to
     * reflect the current state of the service bound to the activity.
     */
    private void updateSeekBarAndControls() {
        // Looked up on every call because onStop drops the reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // First branch: the service plays this list, so the bar tracks its position and a drag
            // seeks. Second branch: everything is reset to the no-track state and the rows are
            // redrawn.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown yet or the
                    // title still reads no_track, so error text from a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText = "0:00";
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    timeText = "0:00";
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        // Starts the one-second polling chain; progressUpdater keeps it going only
                        // while playback lasts.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser skips the setProgress calls made by polling and broadcasts, so
                        // only a drag by the user reaches seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // The time text follows the drag even when the service holds
                                // another list and the seek is skipped.
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // audioService is non-null here because this branch was entered only after that
                // test.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // Rows are redrawn so that per-row playing marks from the last state disappear.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The current list goes to the manager through its static slot and the SAVE action starts the
     * write; the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylistToFile() {
        // Fire off the intent to save the current playlist
        Intent intent = new Intent("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.action.SAVE",
            null, this, Audio198792_PlaylistManager.class);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", "Audio198792_playlist.json");
        // Pass the playlist to the manager so that it can save it.
        Audio198792_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopTimeBlink() {
        // Acts only once the time view has been looked up; it leaves the view visible so a stop
        // during the hidden phase does not leave the time blank.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void resetSeekBar() {
        // Looked up if onStop has already dropped the reference.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Checks whether the cached file with the given name exists.
     */
    private boolean isCachedFileAvailable(String filename) {
        // False without a cache service or with a null or empty name; otherwise the service
        // resolves the path and the file's presence on disk decides. CacheSyncTask calls this from
        // its background thread.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Hands the given playlist to the service. If the service holds an equivalent list,
     * the current track and playback state are carried over to the given list.
     */
    private void syncPlaylistWithService(Playlist newList) {
        // Without a service list, newList is handed over unchanged. If the service list is the
        // same object as the current playlist, only the playback state is copied. If it neither is
        // that object nor matches newList, this returns without touching the service.
        if (audioService != null && newList != null) {
            Playlist otherList = audioService.getPlaylist();
            if (otherList != null) {
                Playlist.prepare();
                if (!otherList.sameAs(playlist)) {
                    if (!otherList.matches(newList)) {
                        return;
                    }
                    // The service list's index is kept only while it still points at the item the
                    // service is playing; otherwise the playing item is looked up in newList.
                    int currentIndex = otherList.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(otherList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // First try to find the item by object, then by URL.
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied even when the index was not carried over, so the
                // new list reports the service's state.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            // The service is handed the new list whenever a service is bound, including when it
            // held no list before.
            audioService.trackIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as NO_POSITION during a layout change, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action code and the item id the row; onContextItemSelected decodes
     * the same pair. A null item still gets a menu with a generic header, only without the
     * track-info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires hasTelephony(), the same test setAsSound applies
            // to ringtones.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio198792_activity_title);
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
        // Reads the class names from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" style name.
        return parentChecker.isReachable(this,
            "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // Request code 50 is the system write-settings screen started by
            // setWriteSettingsPermission. If access is now granted and a request is pending, the
            // flow goes on to the storage-permission step; otherwise the pending request is
            // dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass still gets every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        // Play, pause and stop only send intents to the service. Prev and next move the local
        // list's cursor when the service plays another list, without starting playback. Shuffle
        // toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        switch (view.getId()) {
            case R.id.play: {
                // Does nothing until the service is bound.
                if (audioService != null) {
                    // The activity's list is handed over before the play intent, so the index sent
                    // below refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX", index);
                    intent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Only the highlight moves; the redraw shows the new current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id carries the playlist position and the group id carries the action;
        // onCreateContextMenu uses the same encoding.
        int position = menuItem.getItemId();
        // -1 comes from menu items that carry no row, such as the ones the superclass handles.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Codes 1 to 3 also serve as permission request codes; onRequestPermissionsResult and
            // setSoundWithPermission map them back to the ringtone, notification and alarm types.
            case 1: { // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        setWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: { // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        setWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: { // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        setWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: { // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Uses the same text as the share action, falling back to the station
                            // name when the item has neither title nor URL.
                            String note = buildNowPlayingText(item);
                            if (note.length() == 0) {
                                String appName = AppDefaults.getStationName(this, stationId);
                                note = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, note);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: { // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Only the item is stored here; onPrepareDialog for dialog 3 starts the
                        // fetch that needs it.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            }

            case 12: { // Download this track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Only remote, non-live items can be downloaded. With a bound cache service
                    // the download is queued directly, otherwise AudioCacheService is started with
                    // the DOWNLOAD action and autoplay off.
                    if (item != null && item.isRemote() && !item.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.url);
                        } else {
                            Intent intent = new Intent("com.sellarex.KicauBurungLengkap.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", item.url);
                            intent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 11: { // Download this track, then play it
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.source.isLive()) {
                        // A fresh request code for each download keeps the PendingIntent system
                        // from returning an earlier one with flags 0, which would keep that one's
                        // extras for another row.
                        int autoPlayRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        // Intent that is forwarded to the audio service once the file is downloaded
                        Intent fwdIntent = new Intent("com.sellarex.KicauBurungLengkap.audio.action.PLAY",
                            null, this, AudioService.class);
                        fwdIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX", position);
                        fwdIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            fwdIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        fwdIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio198792_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            fwdIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.TITLE", title);
                        }

                        // Add the intent to load the playlist if necessary
                        Intent fwdPlaylistLoadIntent = Audio198792_PlaylistManager.createLoadIntent(this,
                            "Audio198792_playlist.json");
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), fwdPlaylistLoadIntent, 0);
                        fwdIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, fwdIntent, 0);
                        // Without an intent the download would have nothing to start when it
                        // completes, so the user gets an error toast and no download is begun.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            if (cacheService != null) {
                                cacheService.download(item.url, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.sellarex.KicauBurungLengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", item.url);
                                intent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", true);
                                intent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }

            case 16: { // Pause this track
                // Pause and stop (codes 16 and 17) only act when the service plays this list and
                // the row is playable.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isPlayable(position)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 14:
            case 15: { // Play this track
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 19: { // Remove the cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.url);
                        } else {
                            Intent intent = new Intent("com.sellarex.KicauBurungLengkap.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 18: { // Reset the track position
                // If the service plays this list and the row is playable, playback is rewound and
                // the stored progress cleared. Otherwise only the stored progress is cleared,
                // which needs the cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);
                        // seekTo rewinds whichever track the service currently holds.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    // A redraw follows only when something changed, so the row's progress display
                    // updates.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 17: { // Stop this track
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isPlayable(position)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 13: { // Cancel the download
                // Cancelling needs the bound cache service; no intent fallback is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // The selection is reported handled even when a feature switch or a missing playlist
        // stopped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio198792_activity_title);

        // The music controls are inflated here, before the controls are looked up below.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id, which onToolbarSwatchReady later
            // uses to find the controls container.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up all the control for the now-playing area.
        if (playButton == null) {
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
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Fixed size lets the list skip layout passes when rows change but the view itself does
        // not.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppDefaults.getStationId(this);
        }

        // Saved state restores the track-info dialog data, the title text and the refresh flags. A
        // saved pendingItem means a fetch was running, so it counts as a track-info request.
        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }
        Intent extraIntent = getIntent();
        if (extraIntent != null) {
            // -1 when the launching intent carries no track to play.
            autoPlayTrack = extraIntent.getIntExtra("AutoPlayTrack", -1);
            extraIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Unless the playlist manager is already loading, load or build the playlist here.
        if (!Audio198792_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list needs the manager, and the refresh action is shown for it.
            playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio198792_track_types,
              R.array.Audio198792_track_files);
            if (playlistExpandable) {
                // Fire off the intent to load the saved playlist...
                needRefresh = true;
                // The saved list may be at most 24 hours old (86,400,000 ms) on a fresh start.
                // When track info is shown or was being fetched, 0 is passed instead.
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoRequested) {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAge);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio198792/playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                  R.array.Audio198792_track_files,
                  R.array.Audio198792_track_titles,
                  R.array.Audio198792_track_descriptions,
                  R.array.Audio198792_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {

            // While the manager is busy, its result arrives through the receiver registered in
            // onStart. On a fresh start expandability is still computed so the refresh action
            // shows; restored state already carries it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio198792_track_types,
                  R.array.Audio198792_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio198792_PlaylistManager.isExpanding(this)) {
                startProgressWhenReady();
            }
        }
        // Hardware volume keys change the music stream while this activity has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Kept for later layout decisions; nothing here depends on it yet.
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors resolve the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the fetched track info and dialog 3 is the spinner shown while fetching.
        // The ids must match the showDialog calls in onContextItemSelected and showTrackInfo.
        switch (id) {
            case 2: { // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState both read the
                // inflated view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case 3: { // Waiting while getting track info
                ProgressDialog infoDialog = new ProgressDialog(this);
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling also forgets the item and removes the cached dialog, so the
                        // next request builds dialog 3 anew and starts a new fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return infoDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share action stays in the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }


        // The refresh item is kept only for expandable lists; a refresh that started before the
        // menu existed gets its progress display here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startProgressWhenReady();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so that its callback does not post dialogs to a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Stops the blink ticks once the activity is gone.
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean processed = false;
        switch (id) {
            // Repeat items need a playlist; without one they stay unprocessed and go to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            // Shuffle items leave processed false, so the superclass is also consulted after the
            // mode changes.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the expansion replaces the list, so
                // refreshList can restore it afterwards.
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }

            case R.id.goto_current_track: {
                // Only a toast is shown; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }

            case R.id.share: {
                // Preference order: the service's now-playing text plus the URL of a shareable
                // current item, then the local list's current item, then the station name.
                String note = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        note = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (note.length() > 0) {
                            note += " ";
                        }
                        note += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    note = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (note.length() == 0) {
                    note = getString(R.string.listening_to, AppDefaults.getStationName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, note);
                startActivity(intent);
                processed = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Issue the stop command to the service.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the list position even when the activity is only being recreated.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Remember the scroll position of the list.
        saveListPosition();
        // Cleared so a later onStop is not taken as part of a configuration change unless
        // onRetainCustomNonConfigurationInstance runs again.
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: { // Track info
                // The dialog is filled only while showingTrackInfo is set; the five optional
                // fields after the title all follow the same show-or-hide rule.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Scroll the dialog view to the specified y
                            final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the scroll happens after the new text has been laid
                                // out; before layout the view may be too short to reach the saved
                                // offset.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: { // Waiting while getting track info
                // Three fetch routes: live sources use StreamInfoTask, asset items read the
                // packaged file through AssetInfoTask, and other items use StreamMetadataTask.
                // Each task reports through a listener that ends in showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A live URL equal to lastBadUrl skips the network fetch and shows the
                        // dialog without stream info.
                        if (isNotLastBadUrl(item.url)) {
                            pendingItem = item;
                            StreamInfoTask.FetchListener listener = new Audio198792TrackFetchListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                        } else {
                            // This URL gave a bad page before, so show the dialog without stream info.
                            handler.post(new Audio198792ShowTrackInfoRunnable(this, item));
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new Audio198792TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String url = item.url;
                                // A dialog restored before the list is back reads the folder from the list's id.
                                String folder = playlist != null ? playlist.folder : "Audio198792/playlist_1";
                                String filename = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                // The failure clears the task and the item so that no later
                                // callback shows a dialog for it.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Removal and the toast are posted, so they run after the
                                    // current dialog preparation has finished.
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio198792.this,
                                                getString(R.string.file_error, item.url), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
                            infoTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        // With no item to fetch, an error runnable is posted instead of starting a
                        // task.
                        handler.post(new Audio198792ErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Initialize the shuffle mode off/on radio group
        MenuItem shuffleModeCmd = menu.findItem(R.id.shuffle_mode);
        // Checks the radio item that matches the current shuffle mode each time the menu opens, so
        // a change made with the indicator button shows up here.
        if (shuffleModeCmd != null) {
            SubMenu shuffleSubMenu = shuffleModeCmd.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleOffOn = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleOffOn = R.id.shuffle_mode_off;
                }
                MenuItem shuffleOffOnCmd = shuffleSubMenu.findItem(shuffleOffOn);
                if (null != shuffleOffOnCmd) {
                    shuffleOffOnCmd.setChecked(true);
                }
            }
        }
        // Initialize the repeat mode off/all/song radio group
        MenuItem repeatModeCmd = menu.findItem(R.id.repeat_mode);
        if (repeatModeCmd != null) {
            SubMenu repeatSubMenu = repeatModeCmd.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF is checked unless the mode is ALL_TRACKS or ONE_TRACK.
                int repeatOffAllSong = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        repeatOffAllSong = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatOffAllSong = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem repeatOffAllSongCmd = repeatSubMenu.findItem(repeatOffAllSong);
                if (null != repeatOffAllSongCmd) {
                    repeatOffAllSongCmd.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission; each maps to a RingtoneManager type and
        // runs setAsSound only when the first result is a grant.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }


        }
        // Any answer, granted or not, ends the pending request.
        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded. An EXPANDED status is expanded again, a SAVED one is
        // loaded if at most 24 hours old, and other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistState status = Audio198792_PlaylistManager.readStatus(this);
            if (status == PlaylistState.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistState.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;  // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Remembers that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is running; onCreate reads it back under the same key and
        // treats it as a track-info request.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // value last read is not saved.
        if (showingTrackInfo) {
            // Remember the scroll position of the track info dialog.
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }


        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // onCreate reads every key written here with the same names, so a rename must change both
        // places.
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on every start so a preference change made elsewhere applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service unless already bound or binding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.sellarex.KicauBurungLengkap.audio.action.START",
                null, this, AudioService.class);
            // The START action with player type 0 is what the service gets when the bind creates
            // it.
            serviceIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache service is bound with a plain intent and no action.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register a receiver to get notified whenever the service sends out
        // an important event, such as "state changed".
        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.sellarex.KicauBurungLengkap.broadcast.STATE_CHANGED");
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

        if (null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sellarex.KicauBurungLengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the bind completes, so it usually shows the no-track state until
        // playerConnection calls it again.
        updateSeekBarAndControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saved only while the manager is idle, so a running load, expansion or save is not
        // overwritten with a partial list.
        if (playlistExpandable && !Audio198792_PlaylistManager.isSavingOrExpanding(this)) {
            // Only save the playlist to file if we're done expanding or loading or saving a playlist.
            savePlaylistToFile();
        }
        // Cancelled first, so its background loop stops before the services it reads are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // If we have bound, or asked to bind, to the service, unbind here.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Stop the progress if we are in the middle of a refresh.
        stopProgressWhenReady();
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int themeColor) {
        // -1 means no swatch color was found; the music controls keep their background then, and
        // the theme colors are still applied.
        if (darkVibrantColor != -1) {
            toolbarColor = darkVibrantColor;
            // Apply color to "music_controls" container
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that the superclass sets as the content view.
        setContentView(R.layout.audio_main);
    }

    /**
     * Package-private so the fetch listener classes in this package can call it. The work is
     * posted to the UI thread: it closes dialog 3, builds the dialog fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // The comparison is by identity with the shared empty instance; any other
                    // metadata adds stream information.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Morning" with stream title "Song" gives "Morning",
                        // a blank line, then "Song".
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle += newline + newline + metadata.getStreamTitle();
                        }
                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        shoutcastInfo = getString(
                            metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newline +
                            getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) +
                            newline +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            newline +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            newline +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // Show a track info dialog without stream info
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared so values from an earlier track do not
                    // show in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Returns whether the URL differs from lastBadUrl; the result is not used
                    // here.
                    isNotLastBadUrl(item.url);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            // SEQUENTIAL restores the plain drawable with the icon color; SHUFFLE keeps the
            // current drawable and tints it with the accent color.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                }
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local list is reordered at once when shuffling is turned on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only if its order differs from the local list. When
                // both are the same instance, which playerConnection can cause, this keeps it from
                // being shuffled twice.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Persisted so getShuffleMode returns the choice on later launches.
        SharedPreferences settings = getPrefs();
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and get no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // OFF uses the plain drawable and the icon color; ONE_TRACK and ALL_TRACKS are tinted
            // with the accent color, and ONE_TRACK uses the repeat-one drawable.
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the new repeat mode and displays a toast message.
     *
     * @param repeatMode The new repeat mode.
     * @param message    The message to show as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, the local list, the indicator and the saved preference are updated
        // together, so the three sources getRepeatMode reads agree.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setSoundWithPermission(int requestCode, int index) {
        // First set up the requestCode and pendingTrackIndex, so that it will be
        // set correctly on return from the permission request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // Ask for permission to write external storage.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // pendingRequestCode is read when OK is clicked; the value
                                    // stored above is used as the request code.
                                    ActivityCompat.requestPermissions(Audio198792.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Always shows the explanation first; OK opens the system screen that grants this package
     * write-settings access, and onActivityResult resumes the flow with request code 50.
     */
    private void setWriteSettingsPermission(int requestCode, int index) {
        // First set up the requestCode and pendingTrackIndex, so that it will be
        // set correctly on return from the settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // Ask for permission to write system settings.
            showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.sellarex.KicauBurungLengkap"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, and the which argument tells OK from cancel.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text; later calls change only its text, so a new message
                // replaces the one on screen.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // True when no TelephonyManager is available or the phone type is anything but NONE; a
        // device that reports PHONE_TYPE_NONE counts as having no telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only or removed storage makes ringtone setting fail
        // with a toast.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Loads the playlist from file.
     * @param maxAge The maximum age of the saved playlist, in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the list instead.
        Intent intent = new Intent("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.action.LOAD",
            null, this, Audio198792_PlaylistManager.class);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", "Audio198792_playlist.json");
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Shows the play button whenever the service is busy with another list, even while that
        // list is playing.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNotLastBadUrl(String url) {
        // A null URL returns false, so a live item without a URL gets the dialog without a fetch.
        return url != null && !url.equals(lastBadUrl);
    }

    private void applyThemeColors(int newAccentColor) {
        // -1 means no accent color was given; the toolbar theme's primary color is used if that
        // theme exists, otherwise the previous accent stays.
        if (newAccentColor == -1) {
            // Check to see if we have a toolbar theme available
            int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                newAccentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr));
                accentColor = newAccentColor;
            }
        } else {
            accentColor = newAccentColor;
        }

        iconColor = accentColor;
        int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            // Icons get the theme's secondary color, derived with the accent color as the second
            // argument; without a toolbar theme they use the accent color itself.
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr), accentColor);
        }

        // Transport buttons and time texts take the accent color; the shuffle and repeat
        // indicators take the icon color until their modes retint them.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Sets the total time text.
     *
     * @param totalTimeStr The string for the total time.
     */
    private void setTotalTimeText(String totalTimeStr) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeStr);
        }
    }

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The local cursor moves even if nothing can be played below.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, so nothing plays before refreshList has created it.
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            // Handing over the list before the PLAY intent makes the service read the track index
            // against this list.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;  // Require reset after track change
            // Not yet bound: the same PLAY intent is used to bind, and playerConnection refreshes
            // the controls once connected; otherwise the refresh happens here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    /**
     * Receiver for local broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * This method is called when a local broadcast is received from the AudioService.
         *
         * @param context Context the receiver is running in
         * @param intent  Intent with the received broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another list are ignored, so playback started from elsewhere does
            // not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.sellarex.KicauBurungLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.STATE");
                intent.getIntExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names an unknown state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // While a track is preparing, the pause button is shown and the bar is
                        // reset to zero.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // A full refresh here also restarts the one-second position polling.
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Let the text blink when the player is paused.
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // The title is blanked after a stop unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows, because each row shows its own playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.sellarex.KicauBurungLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // A missing position extra counts as 0.
                    int currentPosition = intent.getIntExtra("com.sellarex.KicauBurungLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.sellarex.KicauBurungLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, new text is blanked
                // unless the title reads no_track, so a stopped player does not show a stale track
                // name.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Blank the text if the service is stopped.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.sellarex.KicauBurungLengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.sellarex.KicauBurungLengkap.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.sellarex.KicauBurungLengkap.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist compares the service list with the old playlist, so it has to be
                // computed before the playlist is replaced below. A service without a list counts
                // as the same list.
                boolean playbackInProgress = audioService != null;
                boolean samePlaylist = playbackInProgress && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // The user's saved modes are read before the switch and applied to the new list,
                // so a loaded file cannot override them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist localList = Audio198792_PlaylistManager.getCurrentPlaylist();
                if (localList != null) {
                    // Set the new list as the current playlist being managed by the activity.
                    playlist = localList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync happens before refreshList, so a pending auto-play sees the service
                    // already holding the new list.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list straight back, so the saved file carries the modes
                    // just applied.
                    savePlaylistToFile();

                    if (playbackInProgress) {
                        if (samePlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.trackIndex = 0;
                        }
                    }
                    updateSeekBarAndControls();
                    // If the service is paused on this playlist, restart the blinker
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (timeBlinker != null) {
                                    timeBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded, so expand it again.
                startPlaylistExpand();
            } else if ("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the load branch, except the file is not written here, since the
                // expand request asked the manager to save after expanding; the progress display
                // ends at the bottom.
                boolean playbackInProgress = audioService != null;
                boolean samePlaylist = playbackInProgress && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist localList = Audio198792_PlaylistManager.getCurrentPlaylist();
                if (localList != null) {
                    // Set the new list as the current playlist being managed by the activity.
                    playlist = localList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playbackInProgress) {
                        if (samePlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.trackIndex = 0;
                        }
                    }
                }
                stopProgressWhenReady();
            } else if ("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.sellarex.KicauBurungLengkap.Audio198792.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status name is not a PlaylistState constant; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistState status = PlaylistState.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopProgressWhenReady();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached files
     * and the service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; doInBackground reads the playlist and both services through it on a
         * worker thread.
         */
        Audio198792 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needRefresh = false;
            // With the playback service, cache flags, queued downloads and per-row playing states
            // are all reconciled; without it, only the cached flags are checked against the files
            // on disk.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With another list playing, the current item is AudioItem.empty(), and
                    // playingSamePlaylist already rules out the current-row update below.
                    AudioItem currentItem = playingSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A flagged entry stays flagged only while the cached file exists
                                // on disk; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unflagged entry is flagged when its file is
                                    // present. Otherwise its state drops back to NONE.
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // It's already cached, just flag it to show it's cached
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        // Reset the state to "none"--not downloaded
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                // This is the state read before the updates above; queued items
                                // are requeued only while the network is connected.
                                CacheItem.CacheState state = cacheItem.state;
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingSamePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                            // The current row's stored state follows the service: streaming,
                            // playing or paused. A stopped service leaves the row's state
                            // unchanged.
                            if (playingSamePlaylist && isCurrent) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, state);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A flagged entry whose file still exists needs no change, and the
                                // next row is checked.
                                if (cacheItem.cached) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    // Unflagged entries other than DOWNLOADED need no change here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // It's already cached, just flag it to show it's cached
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        // Reset the state to "none"--not downloaded
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Any entry that reaches this point was changed, so the rows need
                                // a redraw.
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            // The Boolean result goes to onPostExecute, which redraws only when something changed.
            return needRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;
            // Skipped after onStop has cancelled the task, so a late result does not redraw the
            // rows.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
