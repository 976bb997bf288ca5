/*
 * Runs an audio playlist screen: a RecyclerView of tracks above a control bar, with playback
 * delegated to AudioService and downloads to AudioCacheService, both bound in onStart and unbound
 * in onStop. The list is either built at once from resource arrays or loaded, expanded and saved
 * by Audio198796_PlaylistManager, which hands results back through its static current playlist
 * plus a local broadcast. Receivers registered in onStart turn service broadcasts into bar
 * updates, and shuffle and repeat modes persist in shared preferences. Track info uses two managed
 * dialogs, 3 for the lookup and 2 for the result, and sound settings from the context menu pass
 * through permission steps first.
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
import android.text.format.DateUtils;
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

public class Audio198796 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentReachabilityChecker = new AndromoActivity.ActivityHelper();
    private static boolean firstLaunch = true;
    int stationId = -1;
    /**
     * Together with pendingTrackIndex this holds a sound request that is waiting on a permission.
     * The type here is a request code 1, 2 or 3 (ringtone, notification, alarm), not a
     * RingtoneManager constant, and -1 in either field means nothing is pending. saveTrackAsSound
     * and requestWriteSettingsPermission set both, and the dialog, result and permission paths
     * reset both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The list shown by the adapter. It is replaced by the service's own instance when the two
     * match on connect, and by the manager's result on LOADED and EXPANDED broadcasts; it stays
     * null until one of those, or the direct build in onCreate, has run.
     */
    private Playlist playlist;
    private CacheConnection cacheObserver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Both colors start as the same translucent white and are replaced by applyThemeColors;
     * controls drawn with activeColor show an on state, and inactiveColor marks the off state of
     * the shuffle and repeat indicators.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. onStart checks both so a bind still in flight is not repeated, and
     * onStop unbinds when either is set, so a pending bind is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The AudioService instance taken from the binder; set on connect and cleared only in
     * onDestroy, so it can still be non-null after a disconnect or an unbind. Nearly every path
     * checks it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    private TextView trackTitleView;  // Prima riga della barra musicale.
    /**
     * Tracks whether timeBlinker last hid currentTimeView; each tick reads it before flipping it.
     */
    private boolean titleBlinkHidden = false;
    /**
     * Created during field initialisation, so it posts to the thread that built the activity; the
     * track-info callbacks use it to reach that thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under StatusText and reapplied in onCreate, and refreshPlaybackUi compares it with no_track
     * before overwriting the title.
     */
    private String statusText;
    private int displayRotation = -1;
    private boolean cacheBound;
    private Audio198796.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track index asked for by the launching intent's AutoPlayTrack extra, -1 when none. It is
     * consumed once, by onServiceConnected or by refreshPlaylistView, whichever first finds both a
     * list and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track arrays need expanding through Audio198796_PlaylistManager instead of a
     * direct build; saved as PlaylistIsExpandable and checked by onRestart and onStop before
     * reading or writing the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started as soon as both the list and the service exist; it is cleared
     * by the same paths that consume autoPlayTrack, and onCreate sets it false.
     */
    private boolean pendingPlaylistRefresh;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry kept from onCreateOptionsMenu; null when the menu has no refresh entry or has
     * not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshMenu runs before refreshMenuItem exists, so onCreateOptionsMenu can
     * expand the item once it does; saved across recreation as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh entry; set for expandable playlists and saved as
     * NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Each tick flips currentTimeView between visible and invisible. The blinker is started while
     * paused and stopped by stopTimeBlink, which leaves the view visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The visibility is chosen from the flag before it flips, so the first tick after
                // start, with the flag false, hides the time and the next tick shows it again.
                currentTimeView.setVisibility((titleBlinkHidden) ? View.VISIBLE : View.INVISIBLE);
                titleBlinkHidden = !titleBlinkHidden;
            }
        }
    });

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is the shared ServiceBinder type, and serviceRef.get() yields the service
            // object whose methods the activity then calls directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();  // In caso il servizio abbia cambiato stato.

            // A service already paused on our list restarts the blinking time here, as a Paused
            // broadcast would.
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // Verifica che la playlist corrente corrisponda a quella del servizio.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: a service with no tracks is handed our list; a service holding a
                // matching list keeps its own instance, which replaces ours and the adapter's so
                // both sides share one object; a service on some other list is left alone. In the
                // first two the service's track index field is reset to 0 and auto-resume is
                // switched off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack wins over pendingPlaylistRefresh, and both are cleared
                // so neither plays again on a later reconnect. This only runs once a list exists;
                // otherwise refreshPlaylistView does the same when the list arrives.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The indicators are redrawn here because getShuffleMode and getRepeatMode can fall
            // back to the service's values once it is present.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // cacheBound turns true only here, after the connection has arrived.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before mergeAndDelete is called with this
            // activity's own file name, and both happen before the sync task reads any entry.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio198796_cache.dat");
            // The rows' cache states are brought in line once the cache is reachable.
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist, cacheService and audioService through owner, so owner must
            // be set before execute.
            cacheSyncTask.owner = Audio198796.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Only the flag and cacheObserver are reset; cacheService keeps its last reference,
            // which the context menu still checks for null.
            cacheObserver = null;
        }
    };

    /**
     * Updates the seek bar and time text from the service position, then reposts itself every 1000
     * ms while the service reports playing. The loop ends on the first run after playback stops,
     * or once onStop has nulled seekBar. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Richiama se' stesso fra un secondo...
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio198796_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers the receivers with it and onStop removes them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // ================================================================
        // 1. Imposta titolo toolbar.
        // ================================================================

        setToolbarTitle(R.string.Audio198796_activity_title);

        // ================================================================
        // 2. Inizializza riferimenti ai controlli comuni.
        // ================================================================

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Imposta layout.
            viewStub.setLayoutResource(R.layout.music_controls);

            // NO_ID lets the inflated layout keep the id defined in its own root instead of
            // receiving a new one.
            viewStub.setInflatedId(View.NO_ID);

            // Espande la ViewStub.
            View viewInflated = viewStub.inflate();
            if (viewInflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need a click listener, which routes every press
        // to onClick.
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

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // ================================================================
        // 3. Inizializza controlli specifici.
        // ================================================================

        recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never alter its own size, so notifying the
        // adapter does not force a relayout of the list itself.
        recyclerView.setHasFixedSize(true);

        // Usa un layout manager lineare.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId stays -1 until it is resolved here, and it is later passed to
        // AppDefaults.getAppName for share text.
        if (stationId == -1) {
            stationId = AppDefaults.getStationId(this);
        }

        // ================================================================
        // 4. Ripristina lo stato dell'activity in base ai dati salvati.
        // ================================================================

        boolean restoringTrackInfo = false;
        // restoringTrackInfo becomes true when dialog 2 was open or a lookup for a pending item
        // was under way; it later selects a max age of 0 instead of one day for loadPlaylist.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The last bad stream url returns under the LastBad7Html key written by
            // onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the bar title; setTrackTitle stores the same text back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // ================================================================
        // 5. Esegui operazioni normali di creazione.
        // ================================================================

        Intent intent = getIntent();
        if (intent != null) {
            // Ottieni l'indice della traccia da riprodurre (se presente).
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistRefresh = false;

        // Carica la playlist.
        if (!Audio198796_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio198796_track_types,
                    R.array.Audio198796_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms, while a
                // recreation that restores track info passes 0.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built at once from the files, titles, descriptions and
                // types arrays, with the saved shuffle and repeat modes, and shown without waiting
                // for any broadcast.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio198796/playlist_5";
                playlistExpander = playlistExpander.withResources(this,
                        R.array.Audio198796_track_files, R.array.Audio198796_track_titles,
                        R.array.Audio198796_track_descriptions, R.array.Audio198796_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a cold start recomputes expandability; after recreation the saved
            // PlaylistIsExpandable and NeedRefreshAction values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio198796_track_types,
                        R.array.Audio198796_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio198796_PlaylistManager.isExpanding(this)) {
                // The options menu does not exist yet, so this only records progressPending for
                // onCreateOptionsMenu to replay.
                showRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its color from the toolbar theme; onToolbarSwatchReady
        // later repaints with the palette color.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists act on restart, AdManager.resume included. The manager's stored
        // status decides the reload: EXPANDED starts a fresh expansion, SAVED reloads the file
        // with a one-day max age, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistState playlistStatus = Audio198796_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistState.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistState.SAVED) {
                // Recupera la playlist dal file salvato.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);  // Vecchia oltre un giorno (24 ore).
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining the instance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        // Binds both services, registers the three receivers and repaints the bar; onStop undoes
        // each of these.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connetti player service.
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService so a second onStart, or playTrackAt, does
            // not bind again while the connection is still pending.
            bindRequested = true;

            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service when it is not running.
            Intent playerIntent = new Intent("com.sellarex.KicauBurungLengkap.audio.action.START",
                    null, this, AudioService.class);
            playerIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is guarded only by cacheBound, which turns true once its connection
        // arrives.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registra il ricevitore AudioService.
        if (audioReceiver == null) {
            // Each receiver is created and registered only while its field is null; onStop
            // unregisters and nulls all three, so registrations pair one to one with start and
            // stop.
            IntentFilter intentFilter = new IntentFilter("com.sellarex.KicauBurungLengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.sellarex.KicauBurungLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.sellarex.KicauBurungLengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.sellarex.KicauBurungLengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.sellarex.KicauBurungLengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Registra il ricevitore SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.sellarex.KicauBurungLengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Registra il ricevitore PlaylistManagerService.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sellarex.KicauBurungLengkap.Audio198796.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.sellarex.KicauBurungLengkap.Audio198796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.sellarex.KicauBurungLengkap.Audio198796.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.sellarex.KicauBurungLengkap.Audio198796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.sellarex.KicauBurungLengkap.Audio198796.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Aggiorna la barra musicale.
        refreshPlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and a playback snapshot are written on every pause so
        // restoreListPosition can return to them.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        // Reverses onStart: saves the list, cancels the cache sync, unbinds, unregisters, drops
        // cached views and collapses refresh progress.
        super.onStop();

        if (playlistExpandable) {
            // An expandable list is written back to its file unless the manager is already saving
            // or expanding.
            if (!Audio198796_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            // Cancelling makes the sync loop stop at its next row and skips the adapter refresh in
            // onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            // Both flags are reset so the next onStart binds afresh.
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Svuota variabili.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears progressPending, so it is not replayed by a
        // later menu.
        hideRefreshMenu();
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled and its item dropped before the service reference and
        // the blinker are released.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textAndIconColor) {
        // -1 means no toolbar color; the control bar background changes only for a real color,
        // while the text and icon color is applied either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Colora i controlli musicali se presenti.
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textAndIconColor);
    }

    private void applyThemeColors( int textColor ) {
        // With textColor -1 the active color comes from the toolbar theme's primary color, and
        // keeps its previous value when the theme attribute resolves to 0. The inactive color is
        // the theme's secondary color, with the active one as fallback. Transport buttons and time
        // labels take the active color, and the shuffle and repeat indicators start inactive until
        // their update methods run.
        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Dialog 2 shows the collected track info and dialog 3 an indeterminate progress while the
     * lookup runs; both are managed dialogs, built once here and refilled by onPrepareDialog on
     * every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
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
                break;

            case 3:
                ProgressDialog infoProgressDialog = new ProgressDialog(this);
                dialog = infoProgressDialog;
                infoProgressDialog.setMessage(getString(R.string.getting_track_info));
                infoProgressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, forgets its item and
                // removes dialog 3, so the next showDialog(3) builds a fresh dialog whose prepare
                // starts a new lookup. Nothing happens when no lookup is running.
                infoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Refills a managed dialog before each show: dialog 2 from the trackInfo fields, dialog 3
        // by starting the lookup for pendingItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each of the five sections (artist, album, year, stream status, description) follows
            // one rule: a null or empty value sets heading, divider line and text to GONE,
            // otherwise the text is filled and all three are VISIBLE. An empty title shows
            // track_has_no_title instead.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Ripristina la posizione di scorrimento salvata.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text, when the restored trackInfoScrollY can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem. A live stream is queried only when its
            // uri differs from lastBadUrl; otherwise empty metadata is shown directly.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNotLastBadUrl(item.url)) {
                        pendingItem = item;
                        // StreamInfoTask runs the live lookup, and infoTask keeps it so a cancel
                        // of dialog 3 or onDestroy can stop it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackFetchListener(this, item));
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.url);
                        return;
                    }
                    // The live stream's url matched lastBadUrl, so the fallback runnable is posted
                    // instead of a new query.
                    handler.post(new TrackInfoFallback(this, item));
                    return;
                }

                pendingItem = item;
                TrackInfoListener fileInfoListener = new TrackInfoCallback(this, item);
                // Asset tracks are read through an asset file descriptor. Example: folder
                // "Audio198796/playlist_5" and url "a.mp3" open "Audio198796/playlist_5/a.mp3"; a
                // null or empty folder opens "a.mp3" alone.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
                    infoTask = assetInfoTask;
                    try {
                        String fileName = item.url;
                        // A dialog restored before the list is back reads the folder from the list's id.
                        String folder = playlist != null ? playlist.folder : "Audio198796/playlist_5";
                        String assetPath = ((folder != null) && !"".equals(folder))
                                ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute(getAssets().openFd(assetPath));
                    } catch (IOException e) {
                        // When openFd fails, the lookup state is cleared and the same fallback
                        // used for a repeated bad stream is posted.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallback(this, item));
                        }
                    }
                    return;
                }

                // Any other non-live track is read by StreamMetadataTask from its url, with the
                // same callback as assets.
                StreamMetadataTask fileInfoTask = new StreamMetadataTask(fileInfoListener);
                infoTask = fileInfoTask;
                fileInfoTask.execute(item.url);
                return;
            }

            // With no item to load, dialog 3 is removed and an error shown through the handler,
            // after this prepare call has returned rather than from inside it.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a lookup is under way; onCreate treats its presence as a
        // reason to restore track info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while dialog 2 is open;
        // otherwise no offset is saved and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // Imposta le voci di menu pubbliche.
        menuInflater.inflate( R.menu.audio_list_options_menu , menu);

        // With shareAsAction the share entry is pinned to the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareAsAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only when needRefreshAction is set; a showRefreshMenu call made
        // before the menu existed is replayed through progressPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle submenu checks "off" only for SEQUENTIAL and "on" for any other mode; the
        // repeat submenu checks single or all for those modes and "off" otherwise.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // processed stays false for the shuffle entries and for repeat entries with no list, so
        // those items also reach the base class.
        boolean processed = false;

        switch( menuItem.getItemId() ) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText( this , R.string.no_current_track , Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stopping is sent through startService with the stop action the service
                    // names.
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;

            case R.id.share:
                // The share text is built in order of preference: the service's now-playing text,
                // unless it equals no_track, plus a shareable track url; then a description of the
                // list's current item; last the station name. Example: now-playing "Bird" with a
                // shareable url u gives listening_to("Bird") followed by a space and u.
                String body = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            body = getString( R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && currentTrack.isShareable()) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += currentTrack.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    body = describeTrack(playlist.getCurrentItem());
                }
                if (body.length() == 0) {
                    body = getString(R.string.listening_to,
                            AppDefaults.getStationName( this, stationId));
                }

                Intent shareIntent = new Intent( Intent.ACTION_SEND);
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT , body);
                startActivity( shareIntent );

                processed = true;
                break;

            case R.id.refresh:
                // The list position is saved first so refreshPlaylistView can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;
        }

        return processed || super.onOptionsItemSelected( menuItem );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    // =========================================================================
    private void expandPlaylist() {
        // Starts an EXPAND request: a new playlist carrying only the name and the saved modes is
        // handed to the manager through its static current playlist, and the four resource array
        // ids, the file name and SAVE_AFTER_EXPANDING travel as extras. The result comes back as a
        // PLAYLIST_EXPANDED or ERROR broadcast to playlistReceiver, which hides the refresh
        // progress started here.
        Intent playlistIntent = new Intent("com.sellarex.KicauBurungLengkap.Audio198796.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio198796_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
        playlistExpander.name = "Audio198796/playlist_5";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio198796_PlaylistManager.setCurrentPlaylist( playlistExpander.build() );
        playlistIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio198796_track_files);
        playlistIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio198796_track_titles);
        playlistIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio198796_track_descriptions);
        playlistIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio198796_track_types);
        playlistIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME",
                "Audio198796_playlist.json");
        playlistIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistIntent);

        showRefreshMenu();
    }

    /**
     * Installs or updates the adapter, scrolls back to the saved row, then decides on autoplay.
     * Example: with autoPlayTrack 3 and a stopped service, or one paused on another list, track 3
     * starts; if the service is playing, or paused on our list, nothing starts but autoPlayTrack
     * is still reset. pendingPlaylistRefresh follows the same rule with track 0, and both stay set
     * for onServiceConnected when no service is held.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if( recyclerView.getAdapter() == null ) {
            // Imposta adapter personalizzato per riga.
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist,
                    R.layout.audio_list_row_audio198796 ) );
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingOurPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingOurPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingPlaylistRefresh) {
                    return;
                }

                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
            }

            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Expanding the refresh action view shows progress once the menu exists; before that,
     * progressPending stands in and onCreateOptionsMenu calls this again.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears progressPending, whether or not a menu item existed to collapse.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void savePlaylistToFile() {
        Intent playlistIntent = new Intent("com.sellarex.KicauBurungLengkap.Audio198796.PlaylistManager.action.SAVE",
                null, this, Audio198796_PlaylistManager.class);
        playlistIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME",
                "Audio198796_playlist.json");
        // The manager receives the list through its static current playlist rather than the
        // intent, so it is set before the SAVE request is started.
        Audio198796_PlaylistManager.setCurrentPlaylist( playlist );
        startService(playlistIntent);
    }

    // =========================================================================
    private void loadPlaylist( long maxAgeInMilliseconds ) {
        // Asks the manager to read the saved JSON file with the given max age in ms; the answer
        // comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes playlistReceiver fall
        // back to expandPlaylist.
        Intent playlistIntent = new Intent("com.sellarex.KicauBurungLengkap.Audio198796.PlaylistManager.action.LOAD",
                null, this, Audio198796_PlaylistManager.class);
        playlistIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME",
                "Audio198796_playlist.json");
        playlistIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        startService(playlistIntent);
    }

    // =========================================================================

    private Playlist.ShuffleMode getShuffleMode() {
        // loadSavedShuffleMode returns null only when no preferences object is available, since a
        // missing key defaults to SEQUENTIAL; so the list, service and SEQUENTIAL fallbacks apply
        // only in that case. A stored name that is not a constant makes valueOf throw.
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

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as shuffle: the saved mode comes first, defaulting to OFF for a missing key;
        // the list, the service and OFF are used only without preferences.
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

    // =========================================================================
    private SharedPreferences getPrefs() {
        // One named preferences file holds both modes, so every instance of this screen shares
        // them; the list position lives separately in getPreferences.
        return getSharedPreferences("com.sellarex.KicauBurungLengkap.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void saveRepeatMode( Playlist.RepeatMode repeatMode ) {
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by enum name with a synchronous commit, so loadSavedRepeatMode sees it at
                // once.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            String name = sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private void saveShuffleMode(Playlist.ShuffleMode shuffleMode) {
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key loadSavedShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            String name = sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    private void saveListPosition() {
        // Saves the first fully visible row, using 0 when there is none (NO_POSITION, for example
        // an empty list), plus the list's playback state and current index when a list exists.
        // Nothing is written before the layout manager is created.
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Scrolls to the saved row, or to row 0 when none was saved.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
        // permission is checked again on return: when granted, the parked request continues
        // through saveTrackAsSound, which may still ask for storage access; when refused, the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    saveTrackAsSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // =========================================================================
    private void setTrackTitle(final String s) {
        // statusText is set even when the view cannot be found, so the text is still saved and
        // reapplied later.
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTimeText(final String s) {
        // The view is looked up lazily and cached; onStop nulls only the title view and the seek
        // bar.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(final String s) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void stopTimeBlink() {
        // Does nothing until currentTimeView has been looked up, so an early call leaves a running
        // blinker alone.
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPlaybackUi() {
        // Re-finds the seek bar, then paints one of two states. When the service holds our list,
        // the bar is enabled, scaled to the track duration and filled from the current position,
        // and the progress loop starts if playing. Otherwise every control returns to the empty
        // state with no_track as title and the rows are redrawn. A layout without a seek bar
        // returns at once.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The now-playing text replaces the title only when no title view is cached,
                // nothing has been shown yet, or the no_track placeholder is showing, so text from
                // a broadcast is not overwritten; playTrackAt nulls trackTitleView to force this
                // replacement.
                if ((trackTitleView == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                String currentTime;
                // A position of -1 shows an empty bar and "0:00"; the same holds for a duration of
                // -1 in the total time.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);

                int duration = audioService.getDuration();
                setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on every refresh; only user drags seek, and only while the
            // service still holds our list, though the time label follows any user drag.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();
        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        // Routes bar buttons: play hands our list to the service and starts it at the list's
        // current index, 0 without a list; pause and stop send their actions; prev and next use
        // the service only when it holds our list. Shuffle toggles between SEQUENTIAL and SHUFFLE,
        // and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
        if (view == null) {
            return;
        }

        final int viewId = view.getId();

        Intent playerIntent;

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                playerIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playerIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                playerIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
                startService(playerIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (viewId == R.id.pause) {
            if (audioService != null) {
                playerIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(playerIntent);
            }
            return;
        }

        if (viewId == R.id.stop) {
            if (audioService != null) {
                playerIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(playerIntent);
            }
            return;
        }

        // Senza riproduzione in corso si sposta solo la traccia corrente della playlist.
        if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                playerIntent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(playerIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                playerIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(playerIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (viewId == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

    // =========================================================================
    // LISTORECYCLERVIEW LISTENER
    // =========================================================================

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrackAt(int index) {
        // Moves the list's current index, then starts the service on that index if the adapter has
        // an item there. A service not yet bound is bound with the same play intent and the bar
        // refreshes once the connection arrives; a bound one refreshes at once. Nothing is sent
        // while the service reference is null, though the list index has moved.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem newItem = (playlistAdapter != null) ? playlistAdapter.getItem(index) : null;

        if ((newItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoResume(false);
            Intent playerIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playerIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX", index);
            startService(playerIntent);

            // Nulling the cached title view lets refreshPlaybackUi replace the title with the new
            // now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // =========================================================================
    // LISTA ITEM CONTEXT MENU LISTENER
    // =========================================================================

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int index) {
        // Menu items carry the track index as item id and the action as group id: 6 info, 1
        // ringtone (only with telephony), 2 notification, 3 alarm, 4 share. An index outside the
        // list adds nothing.
        if (playlist != null) {
            // Verifica che l'indice corrisponda a un brano.
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(6 , index, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;

        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no track index and goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int itemGroupId = menuItem.getGroupId();
        switch (itemGroupId) {
            case 1: // Suoneria.
                // Groups 1 to 3 double as the request codes used by saveTrackAsSound and
                // onRequestPermissionsResult; without write-settings permission the request is
                // parked and the system screen is offered.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveTrackAsSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2: // Notifica.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveTrackAsSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3: // Allarme.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveTrackAsSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4: // Condividi informazioni brano.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(itemId);
                        if (selectedAudioItem != null) {
                            String body = describeTrack(selectedAudioItem);
                            // An item that yields no description is shared with the station name
                            // instead.
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to,
                                        AppDefaults.getStationName( this, stationId));
                            }

                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: // Informazioni brano.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog(3): onPrepareDialog reads it
                        // to start the lookup and shows an error when it is null.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: // Scarica e riproduci.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null)) {
                        // Queues a download whose completion can start playback: the autoplay
                        // PendingIntent targets AudioService's PLAY action with the track index,
                        // player type, list id, manager prefix and title, plus a nested
                        // PendingIntent that reloads the playlist file. Only remote, non-live
                        // tracks qualify. Request codes come from IdGenerator.next(); with flags
                        // 0, PendingIntent.getService returns an existing PendingIntent when both
                        // intent and request code match one already held.
                        if (audioItem.isRemote()) {
                            if (!audioItem.source.isLive()) {
                                PendingIntent futureWork = null;
                                int workId = IdGenerator.next();
                                Playlist targetPlaylist = playlist;
                                String targetTrackTitle = audioItem.title;
                                Intent trackFutureWork = new Intent(
                                        "com.sellarex.KicauBurungLengkap.audio.action.PLAY",
                                        null, this, AudioService.class);
                                trackFutureWork.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX", itemId);
                                trackFutureWork.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
                                if (targetPlaylist != null) {
                                    trackFutureWork.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_ID",
                                            targetPlaylist.id);
                                }
                                trackFutureWork.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio198796_PlaylistManager.getActionPrefix());
                                if (!((targetTrackTitle == null) || targetTrackTitle.isEmpty())) {
                                    trackFutureWork.putExtra(
                                            "com.sellarex.KicauBurungLengkap.extra.TITLE",
                                            targetTrackTitle);
                                }

                                Intent playListManagerIntent = Audio198796_PlaylistManager.createLoadIntent(
                                        this, "Audio198796_playlist.json");
                                PendingIntent playListManagerPendingIntent = PendingIntent.getService(
                                        this, IdGenerator.next(),
                                        playListManagerIntent, 0);
                                trackFutureWork.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_LOAD_INTENT",
                                        playListManagerPendingIntent);

                                futureWork = PendingIntent.getService(this, workId,
                                        trackFutureWork, 0);

                                if ( futureWork != null ) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise the same request goes out as a DOWNLOAD
                                    // intent with AUTOPLAY true.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.url, false, true, futureWork);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.sellarex.KicauBurungLengkap.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI",
                                                audioItem.url);
                                        cacheIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY_INTENT",
                                                futureWork);
                                        startService(cacheIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            case 12: // Download immediato.
                // Queues a plain download of a remote, non-live track, falling back to a DOWNLOAD
                // intent with AUTOPLAY false when the cache service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (!audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.url);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.sellarex.KicauBurungLengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI",
                                            audioItem.url);
                                    cacheIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY",
                                            false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Sospendi.
                // Pause and stop act only when the service holds our list and the chosen row is
                // playable; the intent itself carries no track index.
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // Arresta.
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18: // Riporta la traccia all'inizio.
                // Rewinding a row: when the service holds our list and the row is playable,
                // playback seeks to 0 and the row's saved progress resets; otherwise only the
                // saved progress resets, which needs the cache service. The rows are redrawn only
                // after a change.
                if ((audioService != null) && (playlist != null)) {
                    boolean recreateAdapter = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        recreateAdapter = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            recreateAdapter = true;
                        }
                    }

                    if (recreateAdapter) {
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Rimuovi traccia da cache.
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.sellarex.KicauBurungLengkap.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI",
                                    audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Indica che l'evento è stato gestito dall'item menu.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from saveTrackAsSound and map to the ringtone, notification
        // and alarm types. The parked track index is read before both pending fields are reset,
        // which happens for every code; an empty grant array, as from an interrupted request, sets
        // nothing.
        switch(requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by its which argument;
        // cancelListener covers dismissal by back or an outside touch.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        // The request is parked before the dialog so onActivityResult can resume it. Negative, any
        // other button and cancel all drop it; positive opens the system write-settings screen for
        // this package with request code 50.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String body = getString(R.string.write_settings_permission_request);
        showConfirmDialog(body,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.sellarex.KicauBurungLengkap"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    // =========================================================================
    //  UTILITY
    // =========================================================================

    private static boolean isExternalStorageMounted() {
        // Storage counts as available only in the MEDIA_MOUNTED state, so a read-only mount fails
        // the check.
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds a list matching ours, whether it is playing, paused or
        // stopped.
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE, as on a
        // device without a phone radio, returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isNotLastBadUrl(final String url) {
        // null is never new; any other uri is compared with lastBadUrl, which is saved across
        // recreation.
        return ((url != null) && !url.equals(lastBadUrl));
    }

    private boolean isCacheAvailable(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // name is resolved through getFilePath and the file must exist on disk.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private String describeTrack(final AudioItem audioItem) {
        // Title "Song", artist "A" and year "2001" give "Song (A, 2001)"; with only album "B" it
        // is "Song (B)". A shareable uri is appended after a space, and without a title the uri
        // alone is used. The result is wrapped in listening_to, and is empty when nothing was
        // found.
        String trackInfo = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if ((audioTitle != null) && (audioTitle.length() > 0)) {
                String audioArtist = audioItem.artist;
                String audioAlbum = audioItem.album;
                String audioYear = audioItem.year;
                boolean artistAvailable = (audioArtist != null) && (audioArtist.length() > 0);
                boolean albumAvailable = (audioAlbum != null) && (audioAlbum.length() > 0);
                boolean yearAvailable = (audioYear != null) && (audioYear.length() > 0);
                trackInfo = audioTitle;
                // With all three fields, title "Song", artist "A", album "B" and year "2001" give
                // "Song (A, B, 2001)"; with only the year it is "Song (2001)".
                if (artistAvailable || albumAvailable || yearAvailable) {
                    trackInfo += " (";
                    if (artistAvailable) {
                        trackInfo += audioArtist;
                        if (albumAvailable) {
                            trackInfo += ", " + audioAlbum;
                        }
                        if (yearAvailable) {
                            trackInfo += ", " + audioYear;
                        }
                    } else  {
                        if (albumAvailable) {
                            trackInfo += audioAlbum;
                            if (yearAvailable) {
                                trackInfo += ", " + audioYear;
                            }
                        } else {
                            if (yearAvailable) {
                                trackInfo += audioYear;
                            }
                        }
                    }
                    trackInfo += ")";
                }
                if (audioItem.isShareable()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += audioItem.url;
                }
            } else {
                String audioUrl = audioItem.url;
                if ((audioUrl != null) && (audioUrl.length() > 0)) {
                    trackInfo = audioItem.url;
                }
            }
        }
        // The empty result lets callers substitute the station name.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    private void showToast(String toastText) {
        // One Toast is reused, so quick successive mode changes replace its text instead of
        // creating a new toast each time; null or empty text shows nothing.
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows, and play hides, only when playing is true and the service holds
        // our list; every other case gives the reverse, so exactly one of the two is visible once
        // both are found.
        boolean isCurrent = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        // The new mode goes to the service, the list, the indicator and preferences in that order;
        // the toast is optional and menu callers pass null.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        saveRepeatMode(newMode);

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        // Our list reshuffles on every switch to SHUFFLE. The service's list gets the new mode
        // too, but is reshuffled only when we have no list or hasSameOrder reports an order
        // different from ours.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        saveShuffleMode(newMode);

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = findViewById(R.id.indicator_shuffle);
        if (imageView == null) {
            return;
        }

        // SHUFFLE keeps the current drawable and only colors it active; SEQUENTIAL and any other
        // mode reset the shuffle icon in the inactive color.
        switch (shuffleMode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }

        // Only ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS shows the plain repeat icon in
        // the active color and OFF the same icon inactive.
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                imageView.setColorFilter(ThemeUtils.resolveColor( this, R.attr.colorPrimary) );
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order, each ending with a toast on failure: external storage mounted, a
        // list present, a valid index with an item, not a live stream, and for the ringtone type a
        // telephony device. The work then goes to SetRingtoneService with the item, the list's
        // folder and the RingtoneManager type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.source.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(setRingtoneIntent);
    }

    // Il primo parametro e' il codice della richiesta (1 suoneria, 2 notifica, 3 allarme).
    private void saveTrackAsSound(int ringtoneType, int trackIndex) {
        // The pending fields are set first because the permission callback reads pendingTrackIndex
        // after the system dialog. With a rationale, the explanation dialog's positive button
        // requests the permission using pendingRingtoneType as request code; without one the
        // request is made at once. When the permission is already held, the sound is set now and
        // the pending fields are cleared.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Spiega perche' e' utile.
                String body = getString(R.string.file_save_permission_request);
                showConfirmDialog(body,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio198796.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Richiedi il permesso (l'ottenimento viene valutato nei callback).
                ActivityCompat.requestPermissions(Audio198796.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Il permesso e' gia' stato ottenuto in precedenza.
            switch (ringtoneType) {
                // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any
                // other code sets nothing.
                case 1:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Allinea la playlist del servizio alla playlist appena caricata.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a list that is not the same as ours but matches the new one, its
        // current track carries over: the service list's index stays if it still points at the
        // service's current item, else that item is looked up in the new list by identity, then by
        // url. Example: index 4 holds another item and the current item is found at 6, so the new
        // index becomes 6; a lookup returning -1 leaves it unchanged. A service on an unrelated
        // list keeps it; otherwise the service receives the new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied whenever the service had a list, including when the
                // two are the same, unless the early return was taken.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    // =========================================================================
    // STREAMINFO / TRACKMETADATA
    // =========================================================================

    String trackInfoTitle;
    /**
     * The trackInfo strings hold the contents of dialog 2 between onPrepareDialog calls and are
     * saved and restored with the activity; showTrackInfo resets all of them before each fill.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until dialog 2's OK or cancel; saved as ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of dialog 2's text, reapplied on prepare and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Item whose lookup is running, saved under GettingTrackInfo so a recreated activity resumes
     * it.
     */
    AudioItem pendingItem;
    /**
     * The running lookup; cancelled by dialog 3's cancel and by onDestroy.
     */
    TrackInfoLoader infoTask;
    /**
     * Read by isNotLastBadUrl and saved under LastBad7Html.
     */
    volatile String lastBadUrl;

    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        // This is called from the live stream's fetch listener. The lookup state is
        // cleared at once, and the dialog work is posted to the handler, which was created on the
        // thread that built this activity.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoTitle = "";
                    trackInfoShoutcast = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = "";
                    // Metadata other than the object TrackMetadata.empty() returns adds the stream
                    // title under the track title after a blank line, and builds a five-line
                    // status block: online or offline, current and unique listeners, peak, maximum
                    // and bitrate. Example: title "Bird" with stream title "Song" becomes "Bird",
                    // two line separators, "Song". Without metadata only the item title and
                    // description are shown.
                    if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
                        String br = System.getProperty("line.separator");
                        trackInfoTitle = (trackMetadata.getStreamTitle().length() > 0)
                                ? item.title + br + br + trackMetadata.getStreamTitle()
                                : item.title;
                        trackInfoShoutcast = getString(
                                (trackMetadata.online != 0) ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners,
                                        trackMetadata.currentListeners, trackMetadata.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners,
                                        trackMetadata.peakListeners) + br +
                                getString(R.string.metadata_max_listeners,
                                        trackMetadata.maxListeners) + br +
                                getString(R.string.metadata_bitrate,
                                        trackMetadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields are filled before showDialog(2) because onPrepareDialog reads
                    // them to build the sections.
                    showDialog(2);
                    isNotLastBadUrl(item.url);
                }
            });
        }
    }

    // =========================================================================
    // RICEVITORI
    // =========================================================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds our list. STATE_CHANGED maps the
            // state name to the bar: Playing refreshes everything, Paused shows play and blinks
            // the time, Stopped resets the position and blanks the title unless it shows no_track,
            // Preparing shows the now-playing text with pause visible; the rows are redrawn after
            // any state.
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Diverso servizio/playlist. Ignora.
                return;
            }

            if ("com.sellarex.KicauBurungLengkap.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.STATE");
                intent.getIntExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else if ("com.sellarex.KicauBurungLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is missing, and is skipped once onStop
                // has nulled the seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.sellarex.KicauBurungLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.sellarex.KicauBurungLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.sellarex.KicauBurungLengkap.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text while the service is stopped
                // becomes "" unless the title already shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.sellarex.KicauBurungLengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.sellarex.KicauBurungLengkap.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; TRACK_CHANGED is received but updates nothing,
                // and a missing message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sellarex.KicauBurungLengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reapply the saved repeat and
     * shuffle modes, sync the service, and refresh the rows and indicators; LOADED also saves the
     * list back and repaints the bar, while EXPANDED hides the refresh progress even when no list
     * came back. NOT_LOADED falls back to expandPlaylist, and an ERROR with ERROR_EXPANDING status
     * hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sellarex.KicauBurungLengkap.Audio198796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the list shown before the swap: false with no
                // service, or when the service holds a different non-null list.
                boolean updateService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio198796_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written straight back to the file.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
                return;
            }

            if ("com.sellarex.KicauBurungLengkap.Audio198796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.sellarex.KicauBurungLengkap.Audio198796.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio198796_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshMenu();
                return;
            }

            if (!"com.sellarex.KicauBurungLengkap.Audio198796.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.sellarex.KicauBurungLengkap.Audio198796.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistState.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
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

    // *************************************************************************
    //   THREADTASKS
    // *************************************************************************

    // Sincronizza lo stato della cache con la playlist e con il servizio audio.
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
        /**
         * Runs on a background thread and reads the activity's fields through owner. For each row
         * with a cache entry, cached flags are checked against files on disk; with the audio
         * service present, QUEUED remote non-live rows are queued again when the network is up,
         * stale PLAYING or STREAMING rows become STOPPED, and the current row takes the service's
         * state. The result says whether any entry changed.
         */
        Audio198796 owner;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean modified = false;

            if (owner.playlist != null) {
                if (owner.cacheService != null) {
                    // The network state is sampled once per run, not per row.
                    boolean okToDownload = NetworkState.isConnected();
                    if (owner.audioService != null) {
                        AudioItem currentItem;
                        boolean playingOurPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                        if (playingOurPlaylist) {
                            currentItem = owner.audioService.getCurrentItem();
                        } else {
                            // A service on another list gives an empty item, so rows are compared
                            // against it instead of the service's track.
                            currentItem = AudioItem.empty();
                        }
                        int itemCount = owner.playlist.size();
                        for (int index = 0; index < itemCount; index++) {
                            // isCancelled is checked per row, so a cancel from onStop stops the
                            // scan at the next row.
                            if (isCancelled()) {
                                break;
                            }

                            AudioItem item = owner.playlist.getItem(index);
                            if (item != null) {
                                String cacheName = item.url;
                                boolean isCurrentItem = item.matches(currentItem);
                                if (owner.cacheService.containsItem(cacheName)) {
                                    CacheItem cacheItem = owner.cacheService.getItem(cacheName);
                                    // A cached row loses the flag when its file is gone. A
                                    // DOWNLOADED row becomes cached if its file exists
                                    // and is reset to NONE otherwise.
                                    if (cacheItem.cached) {
                                        if (!owner.isCacheAvailable(cacheItem.fileName)) {
                                            // Disattiva caching.
                                            owner.cacheService.setItemFlag(cacheName, false);
                                            modified = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (owner.isCacheAvailable(cacheItem.fileName)) {
                                            owner.cacheService.setItemFlag(cacheName, true);
                                        } else {
                                            // Rimuovi riferimento a file non esistente.
                                            owner.cacheService.setItemStatus( cacheName, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }

                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (okToDownload
                                            && (cacheState == CacheItem.CacheState.QUEUED)) {
                                        if (item.isRemote() && !item.source.isLive()) {
                                            owner.cacheService.queueDownload(item.url);
                                        }
                                    } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                            || (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if (!playingOurPlaylist || !isCurrentItem) {
                                            owner.cacheService.setItemStatus(cacheName, CacheItem.CacheState.STOPPED);
                                            modified = true;
                                        }
                                    }
                                }
                                // The current row's state is written from the service even when it
                                // has no cache entry yet: STREAMING or PLAYING while playing,
                                // PAUSED when paused.
                                if (playingOurPlaylist && isCurrentItem) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.cacheService.setItemStatus(cacheName, CacheItem.CacheState.STREAMING);
                                        } else {
                                            owner.cacheService.setItemStatus( cacheName, CacheItem.CacheState.PLAYING);
                                        }
                                        modified = true;
                                    } else if (owner.audioService.isPaused()) {
                                        owner.cacheService.setItemStatus(cacheName, CacheItem.CacheState.PAUSED);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the audio service only the file checks run; rows needing no
                        // change leave through continue before modified is set.
                        int itemCount = owner.playlist.size();
                        for (int index = 0; index < itemCount; index++) {
                            if (isCancelled()) {
                                break;
                            }

                            AudioItem item = owner.playlist.getItem(index);
                            if (item != null) {
                                String cacheName = item.url;
                                if (owner.cacheService.containsItem(cacheName)) {
                                    CacheItem cacheItem = owner.cacheService.getItem(cacheName);
                                    if (cacheItem.cached) {
                                        if (owner.isCacheAvailable(cacheItem.fileName)) {
                                            continue;
                                        }

                                        // Disattiva caching.
                                        owner.cacheService.setItemFlag(cacheName, false);
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (owner.isCacheAvailable(cacheItem.fileName)) {
                                            owner.cacheService.setItemFlag(cacheName, true);
                                        } else {
                                            owner.cacheService.setItemStatus(cacheName, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // Runs on the UI thread; the rows are redrawn only when something changed and the run
            // was not cancelled.
            if (!isCancelled() && modified) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter recyclerViewAdapter = owner.recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
