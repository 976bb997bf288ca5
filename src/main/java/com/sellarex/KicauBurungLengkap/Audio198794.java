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

/**
 * The activity registers itself in onCreate as the click listener for the control buttons.
 * refreshAdapter passes it to PlaylistAdapter as context, item click listener and context menu
 * listener, so row taps arrive in onItemClick and row menus in onCreateContextMenu(ContextMenu,
 * int). Its state is split between fields restored from the saved Bundle, values kept in two
 * SharedPreferences files, and objects owned by the bound services.
 */
public class Audio198794 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    // Context menu groups
    private final static int CONTEXT_MENU_GROUP_RINGTONE           =  1; // set playlist item as ringtone
    private final static int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND =  2; // set playlist item as notification sound
    private final static int CONTEXT_MENU_GROUP_ALARM_SOUND        =  3; // set playlist item as alarm sound
    private final static int CONTEXT_MENU_GROUP_SHARE              =  4; // share this track
    private final static int CONTEXT_MENU_GROUP_TRACK_INFO         =  6; // show track info

    /**
     * Groups 11 to 19 name the download, playback and cache actions that onContextItemSelected
     * handles. In every group the menu item's id is the track position, so the group id gives the
     * action and the item id gives the target row.
     */
    private final static int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY  = 11;
    private final static int CONTEXT_MENU_GROUP_DOWNLOAD           = 12;
    private final static int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD    = 13;
    private final static int CONTEXT_MENU_GROUP_PLAY_ONLY          = 14;
    private final static int CONTEXT_MENU_GROUP_PLAY_TRACK         = 15;
    private final static int CONTEXT_MENU_GROUP_PAUSE_ONLY         = 16;
    private final static int CONTEXT_MENU_GROUP_STOP_ONLY          = 17;
    private final static int CONTEXT_MENU_GROUP_RESET_POSITION     = 18;
    private final static int CONTEXT_MENU_GROUP_DELETE_CACHED      = 19; // delete cached file

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle.
     * PROGRESS_DIALOG is shown while a track's info is looked up. It is then removed and replaced
     * by TRACK_INFO_DIALOG when showTrackInfo runs.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int PROGRESS_DIALOG   = 3;

    /**
     * Request code for startActivityForResult on the system write-settings screen, matched in
     * onActivityResult. It is kept apart from the context menu group values 1 to 3, which double
     * as request codes for the storage runtime permission and arrive in onRequestPermissionsResult
     * instead.
     */
    private final static int PERMISSION_REQUEST_CODE_FOR_WRITE_SETTINGS = 50;

    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day. It is sent as the MAX_AGE_MILLISECS extra when
     * the saved playlist is loaded from onCreate and onRestart. onCreate sends 0 instead when a
     * track info dialog was showing or a lookup was pending.
     */
    private final static long PLAYLIST_MAX_AGE_MILLIS = 86400000L; // one day

    /**
     * Name given to the playlists built by the expanders in onCreate and expandPlaylist.
     * onPrepareDialog also uses it as the asset subfolder when no playlist exists yet.
     */
    private final static String PLAYLIST_ID = "Audio198794/playlist_3";
    /**
     * File that the playlist manager loads from and saves to. The same name goes with LOAD, SAVE
     * and EXPAND requests and into the reload intent built for download-and-play.
     */
    private final static String PLAYLIST_FILENAME = "Audio198794_playlist.json";
    /**
     * Once the cache service connects, cacheServiceConnection passes this file to mergeAndDelete,
     * after selecting the shared cache file.
     */
    private final static String CACHE_MANAGER_FILENAME = "Audio198794_cache.dat";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. They carry the track
     * info dialog contents and scroll position, the pending lookup item, the last URL that gave no
     * info, the status line text, and the refresh and expandability flags across recreation.
     */
    private final static String LAST_BAD_7_HTML_TAG              = "LastBad7Html";
    private final static String GETTING_TRACK_INFO_TAG           = "GettingTrackInfo";
    private final static String SHOWING_TRACK_INFO_TAG           = "ShowingTrackInfo";
    private final static String TRACK_INFO_TITLE_TAG             = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_TAG             = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_TAG            = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_TAG              = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_TAG         = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_TAG       = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y_TAG          = "TrackInfoScrollY";
    private final static String STATUS_TEXT_TAG                  = "StatusText";
    private final static String START_PROGRESS_WHEN_ACTION_READY_TAG   = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION_TAG          = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE_TAG       = "PlaylistIsExpandable";

    private static boolean firstLaunch = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not yet resolved, and onCreate fills it from AppDefaults.getStationId. When a share
     * text comes out empty, the station name looked up with this id is shared instead.
     */
    int stationId       = -1;                       // used by sharing
    private int toolbarColor;                       // background color for playback controls
    /**
     * Starting accent for the controls. applyThemeColors replaces it from the swatch color or the
     * toolbar theme before the controls are tinted, and tintColor starts from the same value.
     */
    private int accentColor             = -0x20000001;
    /**
     * pendingRequestCode holds the context menu group and pendingTrackIndex holds the track index.
     * Both are -1 when nothing is pending and are always set and cleared
     * together.
     */
    private int pendingRequestCode      = -1;
    private int pendingTrackIndex       = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType       = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so successive messages go through one Toast
     * object instead of a new one each time.
     */
    private Toast toast                 = null;
    private int tintColor               = -0x20000001;

    private String statusText;

    // Services
    private boolean serviceBound          = false;
    /**
     * bindRequested turns true as soon as bindService is called, while serviceBound turns true
     * only when onServiceConnected runs. onStart checks both so a bind still in flight is not
     * repeated, and onStop unbinds when either is set, then clears both.
     */
    private boolean bindRequested         = false;
    /**
     * Set in the cache connection's onServiceConnected and cleared in onStop or on disconnect.
     * onStart binds the cache service again whenever it is false.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private boolean ringtoneAllowed       = true;   // enables/disables context menu item
    private boolean notificationAllowed   = true;   // enables/disables context menu item
    private boolean alarmAllowed          = true;   // enables/disables context menu item
    private boolean shareAllowed          = true;   // enables/disables context menu item
    private boolean showShareAction       = true;   // show action item for sharing current track

    /**
     * Phase of the blink: the timer runnable shows the time label when this is true and hides it
     * when false, then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that builds the activity, so runnables posted from lookup callbacks
     * run on that thread and may touch views and dialogs.
     */
    private final Handler mainHandler = new Handler();

    // blinks the current time while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A tick that fires before the time label has been looked up does nothing and leaves
            // blinkOn unchanged.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /** rotation of screen at creation */
    private int displayRotation = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection cacheObserver;

    /** if >= 0, auto play track NOT NECESSARILY NOW due to startup sequence */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending = false; // auto play disposition on start up

    boolean showingTrackInfo = false;               // show track info dialog
    int trackInfoScrollY = 0;                       // scroll position on track info dialog
    String trackInfoTitle;                          // title of track info playing
    String trackInfoAlbum;                          // album info (if any) of track playing
    String trackInfoArtist;                         // artist info (if any) of track playing
    String trackInfoYear;                           // year of track release (if any) of track playing
    String trackInfoShoutcast;                      // metadata reported by shoutcast (if any)
    String trackInfoDescription;                    // description of track
    /**
     * isNotLastBadUrl compares against this before a live stream is queried, so a URL whose lookup
     * gave nothing is not fetched again. It survives recreation under LAST_BAD_7_HTML_TAG.
     */
    volatile String lastBadUrl = null;              // URL of HTML page source that yielded no info

    /**
     * Set when Track info is chosen and read by onPrepareDialog to start the lookup. It is saved
     * in the bundle, so if the activity is recreated during a lookup, onCreate restores it and the
     * restored progress dialog starts the lookup again.
     */
    AudioItem pendingTrackItem = null;              // track item for which info is to be retrieved

    /**
     * Kept so that the progress dialog's cancel listener and onDestroy can abort the running
     * lookup with cancel(true). showTrackInfo, the cancel listener and the asset failure path set
     * it back to null.
     */
    TrackInfoLoader trackInfoTask;

    private boolean playlistExpandable = false;     // true if playlist is expandable false otherwise

    /**
     * Assigned in onCreate before any other method uses it; later code calls
     * trackList.getAdapter() on it directly.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    private Playlist playlist;                      // master list of items to be played

    private boolean retainingInstance;

    /**
     * Inflated afresh each time onCreateDialog builds TRACK_INFO_DIALOG. onPrepareDialog fills its
     * fields, and onSaveInstanceState reads its scroll position.
     */
    View trackInfoView;                             // to host track info dialog

    private MenuItem refreshMenuItem;               // refresh action item object
    /**
     * startRefreshAnimation sets this when the refresh menu item does not exist yet, and
     * onCreateOptionsMenu starts the animation once the item is found. It is also saved across
     * recreation.
     */
    private boolean refreshAnimating;               // tell rotating progress to start when the action is ready
    private boolean needRefreshAction;              // add a refresh button to the action bar

    /**
     * These views are looked up lazily. onStop drops seekBar, and refreshPlaybackUi finds it again
     * on the next start.
     */
    private SeekBar seekBar;                        // playback progress
    private TextView currentTimeView;               // current pos in track time
    private TextView totalTimeView;                 // total time of track

    /**
     * Started each time the cache service connects and cancelled in onStop. It reads the
     * activity's playlist and services from the AsyncTask worker thread.
     */
    private Audio198794.CacheSyncTask cacheSyncTask;

    /**
     * Local broadcasts: the receivers are registered in onStart and unregistered in onStop, so no
     * playback, ringtone or playlist event is handled while the activity is stopped.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Play and pause share one place in the control bar; updatePlayPauseButtons shows one of them
     * and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Also serves as a signal: playTrackAt and onStop set it to null, and refreshPlaybackUi treats
     * null as a reason to fetch the now-playing text again.
     */
    private TextView trackTitleView;

    // Builds the share text for a track
    private String describeTrack(AudioItem item) {
        // A title builds "Title (artist, album, year)" from whichever parts are non-empty; for
        // example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Remote items
        // add a space and the URI. A track with no title falls back to its URI alone. The result
        // is wrapped in the listening_to string, and is empty when there is neither.
        String description = "";
        String album;
        String artist;
        String year;
        boolean hasSongInfo;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        String trackDesc;

        // A null item leaves the description empty, so "" is returned and the callers fall back to
        // the station name.
        if (item != null) {
            trackDesc = item.title;
            if (trackDesc != null && trackDesc.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                hasSongInfo = hasArtist || hasAlbum || hasYear;
                description = trackDesc;
                if (hasSongInfo) {
                    description += " (";
                    // A comma goes before album and year only, because the first part present
                    // opens the parentheses. For example, no artist, album "B" and year "2001"
                    // give "(B, 2001)", and artist "A" with album "B" gives "(A, B)".
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum)
                            description += ", " + album;
                        if (hasYear)
                            description += ", " + year;
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear)
                            description += ", " + year;
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // Whether the URI is appended is decided by item.isShareable(). The length test
                // cannot fail here, because description already holds the non-empty title.
                if (item.isShareable()) {
                    if (description.length() > 0)
                        description += " ";
                    description += item.url;
                }
            }
            else {
                trackDesc = item.url;
                if (trackDesc != null && trackDesc.length() > 0)
                    description = item.url;
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Stores the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before setting the
     * sound. Both callers reach this only after canWriteSettings is true, so this is the second of
     * the two permission steps.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        // When the permission is not granted yet, the outcome arrives in
        // onRequestPermissionsResult with the group value as request code. That callback runs
        // setTrackAsSound with pendingTrackIndex, so both pending fields must stay set until then.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);
                // Shown when the system says a rationale is due. OK sends the request with
                // pendingRequestCode, which equals type here. Cancel, any other button, or
                // dismissing the dialog clears the pending pair, so a later onActivityResult
                // cannot replay it.
                showPermissionDialog(msg, (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio198794.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }, (dialog) -> {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                });

            } else {

                // No rationale is needed, so the request goes out at once with the group value as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Already granted: the group is mapped to its RingtoneManager type and the sound is
            // set now. A type other than the three sound groups does nothing, and the pending pair
            // is cleared either way.
            switch (type) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // asynchronous load
    private void loadPlaylist(long maxExpiredAge) {
        // Starts the playlist manager with a LOAD request and returns at once. The manager answers
        // with a local broadcast: PLAYLIST_LOADED puts its playlist in place, and
        // PLAYLIST_NOT_LOADED makes the receiver expand the playlist from resources instead.
        Intent intent = new Intent("com.sellarex.KicauBurungLengkap.Audio198794.PlaylistManager.action.LOAD", null,
                this, Audio198794_PlaylistManager.class);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpiredAge);
        startService(intent);
    }

    // fills the track info fields from the item and the stream metadata (if any)
    private void fillTrackInfo(AudioItem item, TrackMetadata trackInfo) {
        // Builds the dialog strings from the item and, when present, the stream metadata fetched
        // for it.
        String newLine;

        // The comparison with TrackMetadata.empty() is by reference, so only null or that shared
        // instance takes the plain branch.
        if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
            newLine = System.getProperty("line.separator");

            // A non-empty stream title is added after a blank line. For example, item title
            // "Radio" and stream title "Song" give "Radio", two line separators, then "Song".
            if (trackInfo.getStreamTitle().length() > 0)
                trackInfoTitle = item.title + newLine + newLine + trackInfo.getStreamTitle();
            else
                trackInfoTitle = item.title;

            // The metadata block has five lines: online or offline status from online != 0,
            // current and unique listeners, peak, maximum, then bitrate. Every line but the last
            // ends with the separator.
            trackInfoShoutcast = getString(trackInfo.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners) + newLine;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners) + newLine;
            trackInfoShoutcast += getString(R.string.metadata_bitrate,
                    trackInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are blanked on every call, so onPrepareDialog hides those
        // sections and shows the title, the metadata block and the item's description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // called when track info retrieval task finishes
    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {

        // Clearing these first marks the lookup as finished, so a later cancel of the progress
        // dialog finds no task to abort.
        trackInfoTask = null;
        pendingTrackItem = null;

        // The dialog work is posted to mainHandler because this is entered from lookup callbacks.
        // The progress dialog is removed before the info dialog is shown, so the two do not
        // overlap.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio198794.this.removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only when it is set. It is also what gets the dialog state
                    // written to the bundle.
                    Audio198794.this.showingTrackInfo = true;
                    Audio198794.this.showDialog(TRACK_INFO_DIALOG);

                    isNotLastBadUrl(item.url);
                }
            });
        }
    }

    // updates the shuffle indicator of the playback controls
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL restores the plain shuffle icon in tintColor. SHUFFLE keeps whatever icon is
        // set and colors it accentColor. Any other mode gets the plain icon in tintColor and
        // returns before the shared tint.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the activity's playlist first. The service's playlist is shuffled only when
     * hasSameOrder says it differs from the activity's, so a service list already in the same
     * order is not shuffled a second time. The mode is then saved under PLAYLIST_MODE, where
     * getShuffleMode reads it before any playlist's own mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so the new value is in place before the next getShuffleMode
        // call, for example from onPrepareOptionsMenu.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The toolbar toggles pass a message and get a toast; the options menu items pass null and
        // stay silent.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // updates the repeat indicator of the playback controls
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in tintColor, ONE_TRACK shows the repeat-one icon in
        // accentColor, and ALL_TRACKS shows the plain icon in accentColor. The setColorFilter
        // after the switch sets the final tint.
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the activity playlist, which may be the same object
     * after onServiceConnected. It then saves the mode under REPEAT_MODE so getRepeatMode returns
     * it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * False while the cache service is unbound or the name is null or empty. Otherwise the cache
     * service turns the name into a path, and the result is whether that file exists.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // matches the selection of the newly loaded playlist with the one played by the service
    private void loadSelection(Playlist newPlaylist) {
        // Called from the receivers after playlist already points at newPlaylist. It carries the
        // service's current selection over to the new list, then makes the new list the service's
        // playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is sameAs the new one, no index needs copying. Otherwise
                // the lists must match, or the method returns without touching the service at all.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The index is the service playlist's current index when that still names the
                    // item the service is playing. Otherwise the playing item is searched in the
                    // new list, first as an item and then by URL. For example, a playing item
                    // found by URL at position 4 gives 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's selection as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the lists were sameAs, so the rows can
                // show the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service receives the new list whenever both exist, including when it had no
            // playlist of its own.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for ringtones. Each failure shows its own toast. The work itself goes to
     * SetRingtoneService with the item, the playlist folder and the sound type, and
     * SetRingtoneReceiver hears the outcome.
     */
    private void setTrackAsSound(int index, int soundType) {

        AudioItem item;

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }

                if (item != null) {
                    if (!item.source.isLive()) { // ignore live streams
                        // hasTelephony returns false only when the device reports no phone
                        // radio. In that case a ringtone is refused, while notification and alarm
                        // sounds still go ahead.
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(ringtoneIntent);
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }

                }
                else { // unable to get selected item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else { // no playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onItemClick(int position) {

        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }

        // A row tap goes through playTrackAt, which moves the selection and starts the service on
        // that index.
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        AudioItem item;

        // The menu is built only for a valid position. Track info is added only when the item
        // exists, and a ringtone only when hasTelephony is true.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Every menu item uses the row position as its item id, which onContextItemSelected
            // reads back as the track index.
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Each sound item appears only when its allowed flag is set. The ringtone item also
            // needs hasTelephony, the same test setTrackAsSound applies before setting a ringtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio198794_activity_title);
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

        // The class names of the parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static helper decides whether the parent can be reached, passing "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ignore result code, the state of WRITE_SETTINGS permission is all that matters
        if (requestCode == PERMISSION_REQUEST_CODE_FOR_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must still be set. Re-entering setSoundWithPermission then
                // moves on to the storage permission step with the same group and track.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else { // permission denied, remove pending request indicators
                pendingRequestCode = -1;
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
        // Handles the control bar; view ids not listed here are ignored.
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and starts its play action at the playlist's
            // current index, or 0 when there is no playlist. Without a connected service the tap
            // does nothing.
            if (id == R.id.play) { // initiate play

                Intent intent;

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                Intent intent;
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this list, the service moves the track itself.
                // Otherwise only the local selection moves and the rows are redrawn, so the next
                // play starts from there.
                if (isServicePlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous(); // just move the needle
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else { // no playlist
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isServicePlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL); // just move the needle
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else { // no playlist
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, and the toast tells which one is now on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The current
                // mode comes from preferences first.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        Intent intent;
        int trackIndex;
        boolean changed;
        boolean reportSelection = false;
        AudioItem playlistItem;

        intent = null;
        // The item id is the track position set when the menu was built. -1 means no track, and
        // the item goes to the superclass.
        trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {

                // Track info only records the item and shows the progress dialog. onPrepareDialog
                // then starts the lookup, which ends in showTrackInfo.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            pendingTrackItem = playlistItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                // Without the write-settings permission, the request is parked in the pending pair
                // and the system settings screen is offered; onActivityResult resumes it.
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                // The share text comes from describeTrack, or the station name when that is empty,
                // and goes out as a plain text ACTION_SEND.
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        String title;

                        if (playlist != null) {
                            playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null) {
                                title = describeTrack(playlistItem);
                                if (title.length() == 0)
                                    title = getString(R.string.listening_to, AppDefaults.getStationName(this, stationId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else { // unable to get selected item
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        }
                        else { // no playlist
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download-and-play works for remote, non-live items. It builds a play request for
                // AudioService carrying the track index, playlist id, manager prefix, title and a
                // PendingIntent that reloads the saved playlist. It then wraps that request in a
                // PendingIntent and hands it to the cache download, so playback can start when the
                // file is ready.
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null && playlistItem.isRemote() && !playlistItem.source.isLive()) {
                            // Fresh IdGenerator values give both PendingIntents their own request
                            // codes. PendingIntents that differ only in their extras count as the
                            // same one, and with flags 0 an existing one would be returned
                            // instead.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = playlistItem.title;
                            Intent playIntent = new Intent("com.sellarex.KicauBurungLengkap.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio198794_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio198794_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound, the download is called directly.
                                // Before binding, the same request is sent as a DOWNLOAD intent
                                // carrying the autoplay extras.
                                if (audioCacheService != null) { // normal mode
                                    audioCacheService.download(playlistItem.url, false, true, autoplayIntent);
                                }
                                else { // startup mode
                                    intent = new Intent("com.sellarex.KicauBurungLengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", playlistItem.url);
                                    intent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", true);
                                    intent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                reportSelection = true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // A plain download is queued on the bound cache service, or started through a
                // DOWNLOAD intent with AUTOPLAY false before the service binds.
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null && playlistItem.isRemote() && !playlistItem.source.isLive()) {
                            if (audioCacheService == null) { // startup mode
                                intent = new Intent("com.sellarex.KicauBurungLengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", playlistItem.url);
                                intent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else { // normal mode
                                audioCacheService.queueDownload(playlistItem.url);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; before binding the choice is consumed
                // without effect.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.url);
                        }
                    }
                    break;
                // Both play groups start playback at the chosen row and mark the choice as a
                // selection.
                case CONTEXT_MENU_GROUP_PLAY_ONLY:
                case CONTEXT_MENU_GROUP_PLAY_TRACK:
                    playTrackAt(trackIndex);
                    reportSelection = true;
                    break;
                // Pause and stop act only when the service holds this list and the row is
                // playable. setAutoResume(false) is set before the action is sent.
                case CONTEXT_MENU_GROUP_PAUSE_ONLY:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP_ONLY:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When the service holds this list, resetting seeks the service to 0 and zeroes
                // the cached progress. Otherwise only the cached progress is zeroed, which needs
                // the cache service. The rows are redrawn when anything changed.
                case CONTEXT_MENU_GROUP_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);                    // reset track progress
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deleting a cached file goes to the bound cache service, or out as a DELETE
                // intent before it binds.
                case CONTEXT_MENU_GROUP_DELETE_CACHED:
                    if (playlist != null) {
                        playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            if (audioCacheService == null) { // startup mode
                                intent = new Intent("com.sellarex.KicauBurungLengkap.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", playlistItem.url);
                                startService(intent);
                            }
                            else { // normal mode
                                audioCacheService.deleteItem(playlistItem.url);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass, and its return value is passed on.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            if (reportSelection) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }


    @Override
    public void onCreate(Bundle bundle) {

        boolean restoredHasTrackInfoTask;
        ViewStub stub;

        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio198794_activity_title);

        // The music controls are inflated into their stub. If inflation returns nothing, the stub
        // is hidden.
        stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id set in its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are wired to onClick here. Play and pause are kept in fields because
        // updatePlayPauseButtons switches them often.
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
        // Rows have a fixed size and a vertical linear layout. The adapter is attached later by
        // refreshAdapter.
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (stationId == -1)
            stationId = AppDefaults.getStationId(this);

        // Restoring from a bundle brings back the dialog state, the status line and the refresh
        // flags.
        if (bundle != null) {
            restoredHasTrackInfoTask = bundle.getBoolean(SHOWING_TRACK_INFO_TAG);
            showingTrackInfo = restoredHasTrackInfoTask;
            lastBadUrl = bundle.getString(LAST_BAD_7_HTML_TAG);
            pendingTrackItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO_TAG);

            // A pending lookup item counts as a track info task too, so the playlist load below
            // sends 0 instead of the one-day age.
            if (pendingTrackItem != null) {
                restoredHasTrackInfoTask = true;
            }

            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE_TAG);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM_TAG);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST_TAG);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR_TAG);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST_TAG);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION_TAG);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y_TAG, 0);

            // A restored status text is put back on the title before any service connection
            // exists.
            statusText = bundle.getString(STATUS_TEXT_TAG);
            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = bundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY_TAG);
            needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION_TAG);
            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE_TAG);
        }
        else {
            restoredHasTrackInfoTask = false;
        }

        // AutoPlayTrack asks for a track to be played once both the playlist and the service are
        // ready. refreshAdapter or onServiceConnected, whichever sees both first, handles it and
        // resets it to -1.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // While the manager is idle, an expandable playlist is loaded in the background, and a
        // non-expandable one is built here from the resource arrays.
        autoPlayPending = false;
        if (!Audio198794_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio198794_track_types,
                    R.array.Audio198794_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age sent is one day normally, and 0 when a track info dialog was showing or
                // its lookup was pending.
                loadPlaylist(!showingTrackInfo && !restoredHasTrackInfoTask
                        ? PLAYLIST_MAX_AGE_MILLIS
                        : 0L);
            } else {
                // Builds the playlist synchronously from the four track arrays with the saved
                // shuffle and repeat modes, then shows it at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = PLAYLIST_ID;
                Playlist.PlaylistExpander loadedExpander = playlistExpander
                        .withResources(this,
                                R.array.Audio198794_track_files,
                                R.array.Audio198794_track_titles,
                                R.array.Audio198794_track_descriptions,
                                R.array.Audio198794_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.className = getClass().getName();
                playlist = loadedExpander.build();
                refreshAdapter();
            }
        }
        else {
            // When the manager is already busy, its broadcast will deliver the playlist. A fresh
            // start still needs the expandability flags, and an expansion in progress shows the
            // refresh animation.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio198794_track_types,
                        R.array.Audio198794_track_files);
            }
            if (Audio198794_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys will control media
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad content goes into contentAdLayout; onDelayedAdLoad loads into the same layout again.
        LinearLayout linearLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, linearLayout);

        // Get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // displayRotation keeps the rotation at creation and stays -1 when no display is returned.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means there is no swatch color yet, so the accent comes from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // TRACK_INFO_DIALOG gets a new view each time it is created. OK or cancel clears
        // showingTrackInfo, so the dialog state is not saved afterwards.
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, (dialog1, which) -> Audio198794.this.showingTrackInfo = false);
                builder.setOnCancelListener(dialog12 -> Audio198794.this.showingTrackInfo = false);
                dialog = builder.create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the lookup with cancel(true), clears the
                // pending item and removes the dialog, so the next request builds it again and
                // onPrepareDialog starts a new lookup.
                progressDialog.setOnCancelListener(dialog1 -> {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true); // abort network access
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        Audio198794.this.removeDialog(PROGRESS_DIALOG);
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
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem share;

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When showShareAction is set, the share item is forced into the toolbar with its icon;
        // otherwise it is removed from the inflated menu.
        if (showShareAction) {
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept when needRefreshAction is set. If an animation was asked for
        // before the menu existed, it starts now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) { // maybe an activity was just created
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        LinearLayout linearLayout;

        super.onDelayedAdLoad();
        linearLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, linearLayout);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled, the pending item and service reference are dropped, and
        // the blink timer is stopped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh saves the list scroll position and asks the manager to rebuild the playlist
            // from resources.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // The repeat items need a playlist; without one the event goes to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    consume = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    consume = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    consume = false;
                }
                break;
            // The share text prefers the service's now-playing text, unless it is the no-track
            // text, plus the item URL when that is shareable. Next comes the selected playlist
            // item through describeTrack, and last the station name.
            case R.id.share:
                String title = "";
                Intent intent;
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable()) {
                        if (title.length() > 0)
                            title += " ";
                        title += item1.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }
                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppDefaults.getStationName(this, stationId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            // The shuffle items change the mode silently and still leave consume false, so the
            // superclass also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consume = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consume = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                consume = false;
        }
        if (!consume)
            consume = super.onOptionsItemSelected(item);
        return consume;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is saved on every pause and restored by refreshAdapter.
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView title_text;         // dialog title text
        TextView text;
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, metadata, description) shows its heading, divider and
        // text when its value is non-empty, and is hidden with GONE otherwise. Views missing from
        // the layout are skipped.
        if (id == TRACK_INFO_DIALOG) { // happens when created or restored on screen rotation
            if (showingTrackInfo && trackInfoView != null) {
                title_text = trackInfoView.findViewById(R.id.title_text);
                if (title_text != null) {
                    title_text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View div_1 = trackInfoView.findViewById(R.id.artist_heading);
                View div_2 = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (div_1 != null)
                        div_1.setVisibility(View.VISIBLE);
                    if (div_2 != null)
                        div_2.setVisibility(View.VISIBLE);
                    if (artist_text != null) {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (div_1 != null)
                        div_1.setVisibility(View.GONE);
                    if (div_2 != null)
                        div_2.setVisibility(View.GONE);
                    if (artist_text != null)
                        artist_text.setVisibility(View.GONE);
                }
                div_1 = trackInfoView.findViewById(R.id.album_heading);
                div_2 = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (div_1 != null)
                        div_1.setVisibility(View.VISIBLE);
                    if (div_2 != null)
                        div_2.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (div_1 != null)
                        div_1.setVisibility(View.GONE);
                    if (div_2 != null)
                        div_2.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                div_1 = trackInfoView.findViewById(R.id.year_heading);
                div_2 = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (div_1 != null)
                        div_1.setVisibility(View.VISIBLE);
                    if (div_2 != null)
                        div_2.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (div_1 != null)
                        div_1.setVisibility(View.GONE);
                    if (div_2 != null)
                        div_2.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                div_1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                div_2 = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (div_1 != null)
                        div_1.setVisibility(View.VISIBLE);
                    if (div_2 != null)
                        div_2.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (div_1 != null)
                        div_1.setVisibility(View.GONE);
                    if (div_2 != null)
                        div_2.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                div_1 = trackInfoView.findViewById(R.id.description_heading);
                div_2 = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (div_1 != null)
                        div_1.setVisibility(View.VISIBLE);
                    if (div_2 != null)
                        div_2.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable, so it runs after the
                        // new text has been laid out.
                        final ScrollView track_info_scrollview = trackInfoView.findViewById(R.id.scrollview);
                        if (track_info_scrollview != null) {
                            track_info_scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    track_info_scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (div_1 != null)
                        div_1.setVisibility(View.GONE);
                    if (div_2 != null)
                        div_2.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == PROGRESS_DIALOG) {
            // The kind of lookup depends on the item: live streams query stream metadata, assets
            // read the packaged file, and anything else fetches the URL's metadata. Each path
            // stores its task in trackInfoTask so that a cancel can reach it.
            final AudioItem pendingItem = this.pendingTrackItem;
            if (pendingItem != null) {
                if (pendingItem.source.isLive()) { // live stream: query the stream metadata
                    // A live stream is queried again only when its URI differs from lastBadUrl.
                    // Otherwise empty metadata is shown at once and no network request is made.
                    if (isNotLastBadUrl(pendingItem.url)) {
                        this.pendingTrackItem = pendingItem;
                        StreamInfoTask.FetchListener callbacks = new Audio198794TrackFetchListener(this, pendingItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callbacks);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingItem.url});
                        return;
                    }
                    mainHandler.post(new Audio198794ShowTrackInfoRunnable(this, pendingItem));
                    return;
                }
                this.pendingTrackItem = pendingItem;
                TrackInfoListener callbacks = new Audio198794TrackInfoListener(this, pendingItem);
                // An asset is opened through AssetManager.openFd, and the descriptor is handed to
                // AssetInfoTask.
                if (pendingItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                    trackInfoTask = assetInfoTask;

                    // the asset path is relative to the playlist folder, if any
                    try {
                        String trackFileStr = pendingItem.url;
                        // A dialog restored before the list is back reads the folder from the list's id.
                        String subDir = playlist != null ? playlist.folder : PLAYLIST_ID;
                        // For example, folder "tracks" and url "a.mp3" give "tracks/a.mp3"; a null
                        // or empty folder leaves "a.mp3".
                        String assetPath = subDir != null && !"".equals(subDir)
                                ? subDir + "/" + trackFileStr
                                : trackFileStr;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e1) {
                        // If the asset cannot be opened, the lookup is abandoned and
                        // Audio198794ShowTrackInfoRunnable is posted with the item.
                        e1.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audio198794ShowTrackInfoRunnable(this, pendingItem));
                        }
                        return;
                    }
                }
                // The remaining items, neither live nor assets, go through StreamMetadataTask with
                // their URL.
                StreamMetadataTask urlInfoTask = new StreamMetadataTask(callbacks);
                trackInfoTask = urlInfoTask;
                urlInfoTask.execute(new String[]{pendingItem.url});
                return;
            }
            // No pending item means nothing to look up. The progress dialog is removed in a posted
            // runnable so it runs after the current show has finished; a toast says so.
            if (mainHandler != null) { // request for track info is absent
                mainHandler.post(new Audio198794ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {

        MenuItem modeEntry;
        SubMenu modeMenu;
        int id;
        Playlist.RepeatMode repeatMode;

        modeEntry = menu.findItem(R.id.shuffle_mode);
        if (modeEntry != null) {
            modeMenu = modeEntry.getSubMenu();
            if (modeMenu != null) {
                // Checks the shuffle radio item that matches the current mode; any mode other than
                // SEQUENTIAL counts as on.
                id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                modeEntry = modeMenu.findItem(id);
                if (modeEntry != null) {
                    modeEntry.setChecked(true);
                }
            }
        }

        modeEntry = menu.findItem(R.id.repeat_mode);
        if (modeEntry != null) {
            modeMenu = modeEntry.getSubMenu();
            if (modeMenu != null) {
                repeatMode = getRepeatMode();
                // Starts at repeat off, so a mode outside the switch still checks an item.
                id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                modeEntry = modeMenu.findItem(id);
                if (modeEntry != null) {
                    modeEntry.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        // requestCode is the context menu group given to requestPermissions, and pendingTrackIndex
        // carries the track index. The pending values are cleared afterwards in every case,
        // including denial and request codes handled by the superclass.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                // An empty grantResults, which the platform reports when the request is
                // interrupted, counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists check the manager here. A status of EXPANDED triggers a new
        // expansion and SAVED a reload with the one-day age; any other status leaves the current
        // list.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistState status = Audio198794_PlaylistManager.readStatus(this);
            if (status == PlaylistState.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistState.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

        View track_info_scrollview;  // scroll view of the track info dialog

        super.onSaveInstanceState(bundle);

        // The pending item is saved only while a lookup is outstanding, and onCreate then treats
        // it as a running task.
        if (pendingTrackItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_TAG, pendingTrackItem);
        }
        bundle.putString(LAST_BAD_7_HTML_TAG, lastBadUrl);

        bundle.putBoolean(SHOWING_TRACK_INFO_TAG, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing. Otherwise no
        // scroll value is written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            track_info_scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (track_info_scrollview != null) {
                trackInfoScrollY = track_info_scrollview.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y_TAG, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE_TAG, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM_TAG, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST_TAG, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR_TAG, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST_TAG, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION_TAG, trackInfoDescription);

        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY_TAG, refreshAnimating);
        bundle.putBoolean(NEED_REFRESH_ACTION_TAG, needRefreshAction);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE_TAG, playlistExpandable);
        bundle.putString(STATUS_TEXT_TAG, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent;
        IntentFilter filter;

        // Bindings come first, then receivers, then a UI refresh. On a first start audioService is
        // still null, so the refresh shows idle controls until the connection callback refreshes
        // them again.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses a START intent with BIND_AUTO_CREATE, so the service is created if needed.
        // The player type extra is fixed at 0.
        if (!serviceBound && !bindRequested) { // start AudioService and bind to it
            bindRequested = true;
            intent = new Intent("com.sellarex.KicauBurungLengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so one instance of each is registered per start.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.sellarex.KicauBurungLengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.sellarex.KicauBurungLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sellarex.KicauBurungLengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.sellarex.KicauBurungLengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.sellarex.KicauBurungLengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sellarex.KicauBurungLengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.sellarex.KicauBurungLengkap.Audio198794.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sellarex.KicauBurungLengkap.Audio198794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sellarex.KicauBurungLengkap.Audio198794.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sellarex.KicauBurungLengkap.Audio198794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sellarex.KicauBurungLengkap.Audio198794.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio198794_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled so its loop stops between items, and onPostExecute then skips
        // the row refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding is released whether or not it has connected yet. bindRequested is reset with
        // it so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        // These views are dropped so the next start looks them up again, and the refresh animation
        // is stopped.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        LinearLayout linearLayout;
        // A primary of -1 means the swatch gave no color, and the control bar keeps its
        // background.
        if (primary != -1) {
            toolbarColor = primary;
            linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(secondary);
    }

    @Override
    protected void onUserLeaveHint() {}

    private void applyThemeColors(int secondary) {
        int toolbarThemeAttr;
        // accentColor comes from the swatch's secondary color, or from the toolbar theme's primary
        // color when secondary is -1. When the theme attribute resolves to 0, the accent keeps its
        // previous value.
        if (secondary == -1) {
            toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr));
            }
        }
        else {
            accentColor = secondary;
        }
        // tintColor starts as the accent and becomes the theme's secondary color when the toolbar
        // theme exists, with the accent passed as fallback. The accent goes on play, pause,
        // previous, next and the time and title texts; the tint goes on shuffle and repeat.
        tintColor = accentColor;
        toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr), accentColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusView = findViewById(R.id.track_title);
        if (statusView != null) {
            statusView.setTextColor(accentColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    private void setTotalTimeText(String timeStr) {
        // The view is looked up on first use and kept.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void playTrackAt(int index) {

        // The selection moves even when no service is connected, so a later play starts here.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        Intent intent;
        // The item comes from the adapter's list, which refreshAdapter keeps equal to playlist.
        // With no adapter or no item nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        // The service gets this playlist and the play action with the index. When the activity is
        // not bound yet, the same intent is used to bind, and the UI refresh waits for
        // onServiceConnected.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) { // bind to the service
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // adjust control UI to get ready to play the selected track
            refreshPlaybackUi();
        }

    }

    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private static String getEventName() {
        // Lowercases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int ringtoneType) {

        int id;

        switch (ringtoneType) {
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
                // Only the three RingtoneManager types have names here, and setTrackAsSound is
                // called with those three alone.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    // Called when new tracks are loaded, and starts any pending auto play.
    private void refreshAdapter() {
        PlaylistAdapter playlistAdapter;
        boolean sameList;

        if (trackList == null)
            return;

        // The first call creates the adapter with this activity as context and both listeners,
        // plus the row layout. Later calls only swap its playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio198794));
        }
        else {
            playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // The scroll position is restored on every refresh from the saved first visible row.
        restoreListScroll();

        // Auto play needs both a playlist and the service. An explicit autoPlayTrack is played
        // when the service is stopped, or paused on another list, and is consumed either way.
        // Otherwise autoPlayPending plays track 0 under the same conditions. Example: service
        // paused, not stopped, on this same list with autoPlayTrack 3 gives no play, and
        // autoPlayTrack becomes -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // One private file holds the mode settings. getPreferences in the scroll methods uses a
        // separate file named after the activity class.
        return getSharedPreferences("com.sellarex.KicauBurungLengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // A saved mode wins. readSavedRepeatMode returns OFF when nothing is saved, so the
        // playlist and service fallbacks apply only when no SharedPreferences object comes back.
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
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
     * Returns the repeat mode saved in shared prefs, or null if the prefs are unavailable.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Called to scroll list to last viewed item.
     */
    private void restoreListScroll() {
        SharedPreferences prefs;
        int listIndex;

        // Row 0 is used when no index was saved.
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {

        if (listLayoutManager != null) {

            // Saves the first fully visible row, or 0 when none is, together with the playlist's
            // playback state and current index.
            int first = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) { // the view is empty
                first = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isServicePlayingThisPlaylist() {
        // Used throughout as the gate for playback UI and service commands: true when both exist
        // and the playlist matches the service's.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 the permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // true unless the device reports that it has no phone radio
    private boolean hasTelephony() {
        TelephonyManager tm;

        tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Start the refresh icon animation.
     */
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view starts the animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // start it later if the action item is not ready yet
        refreshAnimating = refreshMenuItem == null;
    }

    private void stopRefreshAnimation() {
        // Collapsing the action view ends the animation. The flag is cleared so
        // onCreateOptionsMenu does not restart it.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Set UI controls, indicators, states based on values returned from service
     */
    private void refreshPlaybackUi() {

        // The seek bar is looked up on each call because onStop drops it; without it nothing is
        // updated.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {

            // The controls are live only while the service holds this playlist.
            if (audioService != null && isServicePlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched again when the title view was dropped, no status is
                    // known, or the status is the no-track text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentMillis = audioService.getPosition();
                    String timeText;
                    // -1 from getPosition or getDuration means unknown, and the label shows 0:00.
                    if (currentMillis != -1) {
                        seekBar.setProgress(currentMillis);
                        timeText = TimeFormatter.format(currentMillis);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int totalMillis = audioService.getDuration();
                    setTotalTimeText(totalMillis != -1 ? TimeFormatter.format(totalMillis) : "0:00");
                    // While playing, progressUpdater keeps the position updated every second.
                    if (audioService.isPlaying()) { // continue progress
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek. The service seeks only while it still holds this list, but
                // the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Otherwise the controls get an idle look: a disabled seek bar, the play button,
                // zero times, the no-track title, no blinking and redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText keeps the title for saving across recreation and for comparisons with the
        // no-track text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // asynchronous save
    private void savePlaylist() {
        Intent intent = new Intent("com.sellarex.KicauBurungLengkap.Audio198794.PlaylistManager.action.SAVE", null,
                this, Audio198794_PlaylistManager.class);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist travels through the manager's static current playlist, which is set before
        // the service starts; the intent carries only the file name.
        Audio198794_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stop blinking on current time view.
     */
    private void stopTimeBlink() {
        // Visibility is restored because a blink may have left the label hidden.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // asks the playlist manager to expand the playlist from the track resources
    private void expandPlaylist() {

        // Expansion rebuilds the playlist from the four track resource arrays in the manager
        // service, then saves it, because SAVE_AFTER_EXPANDING is true. The expander here gets a
        // name, modes and class name but no resources, and its build becomes the manager's current
        // playlist before the service starts. The answer comes back as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.sellarex.KicauBurungLengkap.Audio198794.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio198794_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio198794_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio198794_track_files);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio198794_track_titles);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio198794_track_descriptions);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio198794_track_types);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The animation stops when the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status.
        startRefreshAnimation();
    }

    // handles AudioService intents
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action;
            String extra;
            AudioService.PlaybackState playbackState;
            String trackName;
            int position;
            RecyclerView.Adapter adapter;

            action = intent.getAction();

            // Broadcasts about another playlist are dropped, and so are all broadcasts while no
            // service is connected.
            if (!isServicePlayingThisPlaylist()) {
                return; // ignore messages when playing some other playlist
            }
            if ("com.sellarex.KicauBurungLengkap.broadcast.STATE_CHANGED".equals(action)) {
                extra = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.STATE");
                intent.getIntExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
                playbackState = AudioService.PlaybackState.valueOf(extra);
                switch (playbackState) {
                    // Preparing shows the pause button and resets the position. Stopped shows play
                    // and blanks the title unless it already reads no track. Playing rebuilds the
                    // controls, and Paused starts the blinking time.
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
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: // start progress animation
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
                    default:
                        break;
                }
                // The rows are redrawn after any state change so the playing row's look follows
                // it.
                adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else if ("com.sellarex.KicauBurungLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are ignored while the seek bar is dropped.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.sellarex.KicauBurungLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.sellarex.KicauBurungLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                trackName = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text. A non-empty text that arrives while the
                // service is stopped blanks the title, unless the title already reads no track.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                    }
                }
                setTrackTitle(trackName);
            }
            else if ("com.sellarex.KicauBurungLengkap.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.sellarex.KicauBurungLengkap.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as it is.
                trackName = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.ERROR_MESSAGE");
                if (trackName != null)
                    setTrackTitle(trackName);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // show Pause only while this playlist is playing
        playing = playing && isServicePlayingThisPlaylist();
        // The buttons are looked up once and kept.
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

    /**
     * Returns true if url is different from the last one that yielded no info.
     */
    private boolean isNotLastBadUrl(String url) {

        // A null URL counts as bad, so no lookup is made for it.
        return url != null && !url.equals(lastBadUrl);
    }

    private void requestWriteSettingsPermission(final int type, final int index) {
        // Stores the request and offers to open the system write-settings screen for this package.
        // The answer comes back in onActivityResult under
        // PERMISSION_REQUEST_CODE_FOR_WRITE_SETTINGS, and declining clears the pending pair.
        pendingRequestCode = type;
        pendingTrackIndex = index;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    permIntent.setData(Uri.parse("package:com.sellarex.KicauBurungLengkap"));
                    startActivityForResult(permIntent, PERMISSION_REQUEST_CODE_FOR_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
            }
        }, (DialogInterface dialog) -> {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        });
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and then reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showPermissionDialog(
            String text,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both OK and Cancel and tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            Playlist servicePlaylist;

            // The binder exposes the service through serviceRef, and serviceBound turns true here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed first, and a service paused on this list restarts the blink.
            refreshPlaybackUi();
            if (audioService != null && isServicePlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // When the service has a non-empty list that matches ours, the activity adopts the
            // service's instance so both share one selection. An empty or missing service list
            // receives ours, and a non-empty list that does not match is left alone.
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // make them both point to the same Playlist instance
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // populate the service's playlist if it's empty
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoResume(false);
                }
                // A pending auto play runs here when the service connects after the playlist was
                // ready.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // use one's own, not audioService's
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Selects the shared cache file, merges in CACHE_MANAGER_FILENAME, then starts the
            // sync task that reconciles the rows' cache states.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_MANAGER_FILENAME);
            // The rows' cache states are brought in line once the cache is reachable.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio198794.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Notifications from Audio playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            String errorName;
            PlaylistState errorCode;
            String action;
            boolean samePlaylist;

            action = intent.getAction();
            if ("com.sellarex.KicauBurungLengkap.Audio198794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is taken before playlist is replaced. It is true when a service
                // exists and has no list, or has one matching the old list. For example, a service
                // playing the old copy of this list gives true, so the service is pointed at the
                // new object below.
                samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap and forced onto the loaded list, so the saved
                // preferences outrank the file.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio198794_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode; // this Playlist may have a different mode setting
                    playlist.shuffleMode = shuffleMode;
                    loadSelection(playlist); // look for Playlist associated with current service
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist(); // save the newly loaded playlist

                    if (samePlaylist) { // reconnect the service to the restored playlist
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();
                    // As after connecting, a service paused on this list restarts the blink.
                    if (audioService != null && isServicePlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }

            } else if ("com.sellarex.KicauBurungLengkap.Audio198794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: the playlist is expanded from resources, and the expansion
                // also saves it.
                expandPlaylist();

            } else if ("com.sellarex.KicauBurungLengkap.Audio198794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as a load, but without saving again, since EXPAND went out with
                // SAVE_AFTER_EXPANDING. The refresh animation ends even when no playlist came
                // back.
                samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio198794_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode; // this Playlist may have a different mode setting
                    playlist.shuffleMode = shuffleMode;
                    loadSelection(playlist); // look for Playlist associated with current service
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) { // reconnect the service to the restored playlist
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.sellarex.KicauBurungLengkap.Audio198794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.sellarex.KicauBurungLengkap.Audio198794.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS names a PlaylistState; only ERROR_EXPANDING has a reaction here, which
                // stops the animation.
                errorName = intent.getStringExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    errorCode = PlaylistState.valueOf(errorName);
                    switch (errorCode) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Notifications from ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.sellarex.KicauBurungLengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Syncs the cache states of all playlist items with the cache service.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute; the task reads the activity's playlist and services
         * through it.
         */
        Audio198794 activity;

        @Override
        protected final Object doInBackground(Object[] args) {

            CacheItem.CacheState cacheState;
            AudioItem currentItem;
            String address;
            boolean currentlyPlaying;
            boolean current;
            boolean connected;
            CacheItem item;
            AudioItem listItem;
            boolean changed;
            int i;
            int n;

            changed = false;

            // Both the playlist and the cache service are needed; otherwise false is returned and
            // no rows are redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) { // both need to exist
                connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    currentlyPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is used as the
                    // current item.
                    currentItem = currentlyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    n = activity.playlist.size();
                    for (i = 0; i < n && !isCancelled(); i++) {
                        listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            address = listItem.url;
                            current = listItem.matches(currentItem);
                            if (activity.audioCacheService.containsItem(address)) {
                                item = activity.audioCacheService.getItem(address);
                                // A cached flag whose file is gone is cleared. Example: a flagged
                                // item with file name "x" and no such file gets its flag set to
                                // false, and changed becomes true.
                                if (item.cached) {
                                    // the file is no longer available
                                    if (!activity.isCacheFilePresent(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(address, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded but not flagged: the item is flagged when the
                                    // file exists and reset to NONE when it does not.
                                    if (activity.isCacheFilePresent(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(address, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                cacheState = item.state;
                                // Queued items start downloading only while connected, and never for live
                                // streams or items that are not cacheable.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isRemote() && !listItem.source.isLive()) {
                                        activity.audioCacheService.queueDownload(listItem.url);
                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentlyPlaying || !current)) { // when not playing, reset state
                                    activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the playing list gets STREAMING or PLAYING while
                            // the service plays, and PAUSED while it is paused. When the service
                            // is neither, the item's state is left and the loop moves on.
                            if (currentlyPlaying && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(address, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run: stale flags are cleared, and
                    // downloaded items are flagged or reset to NONE. Items whose state already
                    // agrees are skipped.
                    n = activity.playlist.size();
                    for (i = 0; i < n && !isCancelled(); i++) {
                        listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            address = listItem.url;
                            if (activity.audioCacheService.containsItem(address)) {
                                item = activity.audioCacheService.getItem(address);
                                if (item.cached) {
                                    if (activity.isCacheFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(address, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCacheFilePresent(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(address, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object args) {
            Boolean changed;
            RecyclerView.Adapter adapter;

            // The rows are redrawn only when something changed and the task was not cancelled.
            changed = (Boolean) args;
            if (!isCancelled() && changed && activity.trackList != null) {
                adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            int trackMillis;     // play time of current track in milliseconds

            // Each run reads the position and shows it. It posts itself again one second later
            // only while the service plays, so the chain ends on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    trackMillis = audioService.getPosition();
                    String timeText = "0:00";
                    // -1 means unknown: the label shows 0:00, and -1 is passed to setProgress as
                    // it is.
                    if (trackMillis != -1) {
                        seekBar.setProgress(trackMillis);
                        timeText = TimeFormatter.format(trackMillis);
                    }
                    else {
                        seekBar.setProgress(trackMillis);
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

}
