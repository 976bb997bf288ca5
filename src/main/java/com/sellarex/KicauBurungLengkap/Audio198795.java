/*
 * Runs a screen that lists a fixed set of audio tracks and controls their playback. It loads or
 * builds a Playlist, shows it in a RecyclerView, and sends play, pause, stop, previous and next
 * requests to a bound AudioService as started-service intents. onStart binds the audio and cache
 * services and registers three local broadcast receivers, and onStop undoes each of them. While
 * they are live, AudioServiceReceiver keeps the seek bar, time labels, title and play/pause
 * buttons in step with playback, PlaylistManagerReceiver swaps in playlists that the playlist
 * manager service loads or expands, and CacheSyncTask brings each row's cache entry in line with
 * the files on disk. The fields playlist, audioService and audioCacheService are shared by all
 * these paths and may each be null, so most methods check them before use.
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

/**
 * Activity for playing back audio from a playlist
 */
public class Audio198795 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	private static boolean   shouldAutoStart = true;
	/**
	 * The playlist shown on this screen. Loaded or expanded playlists from the manager service
	 * replace it, and matches() against the service's playlist decides whether the playback
	 * controls apply to it.
	 */
	private        Playlist  playlist;

	// receiver used to receive broadcast intents from the AudioService
	private AudioServiceReceiver     audioReceiver;
	/**
	 * Each receiver is created and registered in onStart, then unregistered and nulled in onStop,
	 * so a non-null value means it is currently registered.
	 */
	private SetRingtoneReceiver      ringtoneReceiver;
	private PlaylistManagerReceiver  playlistReceiver;
	/**
	 * Stays -1 until onCreate asks AppDefaults for the station. It is used only to build the
	 * fallback share text that names the station.
	 */
	int                              stationId    = -1;
	/**
	 * Sound action waiting on permissions: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
	 * number is passed as the runtime permission request code, so onRequestPermissionsResult
	 * switches on identical values.
	 */
	private int                      pendingRequestCode = -1;
	/**
	 * Playlist position that the pending sound action applies to. It is reset to -1 together with
	 * pendingRequestCode whenever a request finishes, is refused or is cancelled.
	 */
	private int                      pendingTrackIndex = -1;
	private PlayerType               playerType = PlayerType.STREAM;
	/**
	 * Starting tint for the controls. applyThemeColors replaces it with the toolbar accent and
	 * derives inactiveIconColor from it.
	 */
	private int                      activeIconColor = 0xdfffffff;
	private int                      inactiveIconColor = 0xdfffffff;
	/**
	 * Fetched in onCreate. All three receivers register through it, so they hear only broadcasts
	 * sent inside this app process.
	 */
	private LocalBroadcastManager    broadcastManager;
	private int                      toolbarColor;

	/**
	 * True when the track resources describe a playlist that the manager service must expand. It
	 * selects the load-from-file path in onCreate, the save in onStop and the reload in onRestart,
	 * and it is kept across recreation in the saved state.
	 */
	private boolean                  playlistExpandable;

	/**
	 * Service taken from the binder in onServiceConnected, null before that and after onDestroy.
	 * Code that installs a playlist in it also sets its public trackIndex to 0.
	 */
	private AudioService             audioService;
	private boolean                  serviceBound = false;
	/**
	 * bindRequested is set as soon as bindService is called, and serviceBound only once
	 * onServiceConnected runs. onStop unbinds if either is set, so a bind still in flight is
	 * released too.
	 */
	private boolean                  bindRequested = false;
	/**
	 * Feature switches, all true here. Each gates both its context menu entry in
	 * onCreateContextMenu and its handler in onContextItemSelected.
	 */
	private boolean                  ringtoneAllowed = true;
	private boolean                  notificationAllowed = true;
	private boolean                  alarmAllowed = true;
	private boolean                  shareAllowed = true;
	/**
	 * Controls whether onCreateOptionsMenu keeps the share item and pins it to the toolbar or
	 * removes it.
	 */
	private boolean                  shareActionVisible = true;

	/**
	 * Shared helper for all instances. isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Kept so saveListPosition and restoreListPosition can read and set the first visible row.
	 */
	protected LinearLayoutManager    layoutManager;
	protected RecyclerView           recyclerView;

	// contents of the track info dialog
	String              trackInfoTitle;
	String              trackInfoAlbum;
	String              trackInfoArtist;
	String              trackInfoYear;
	String              trackInfoShoutcast;
	String              trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState and
	 * reapplied by a posted scrollTo in onPrepareDialog, so long descriptions reopen at the same
	 * place after recreation.
	 */
	int                 trackInfoScrollY;
	/**
	 * True from the moment dialog 2 is shown until its OK or cancel listener clears it. It is
	 * saved across recreation, and onCreate uses it to force a fresh playlist load.
	 */
	boolean             showingTrackInfo;
	/**
	 * The running cache reconciliation. onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;

	// variables for managing the stream information task
	TrackInfoLoader    infoLoader;
	/**
	 * Track whose info was requested. The context menu sets it before showing dialog 3,
	 * onSaveInstanceState parcels it, and it is cleared when the info arrives, fails or is
	 * cancelled.
	 */
	AudioItem          pendingInfoItem;

	// TextView for the current song title
	private TextView                 trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even while the view is missing. Comparing it with the
	 * no_track string decides whether a later title may overwrite the current one.
	 */
	private String                   statusText;

	// info indicators and time views
	private TextView                 currentTimeView;
	private TextView                 totalTimeView;
	private SeekBar                  seekBar;
	private ImageButton              playButton;
	private ImageButton              pauseButton;
	private View                     trackInfoView;
	private boolean                  retainedForConfig;
	/**
	 * Request to start track 0 once both the playlist and the service exist. It is consumed
	 * together with autoPlayTrackIndex by onServiceConnected or refreshList, whichever first finds
	 * both present.
	 */
	private boolean                  pendingAutoPlay;
	/**
	 * Remembers that the refresh spinner should run while the menu item does not exist yet.
	 * onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private boolean                  refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
	 */
	private boolean                  needRefreshAction;
	private MenuItem                 refreshMenuItem;

	/**
	 * One toast is reused, so quick shuffle or repeat taps replace its text instead of queueing
	 * several toasts.
	 */
	private Toast                    toast = null;

	private AudioCacheService        audioCacheService;
	private boolean                  cacheBound;
	private CacheConnection          cacheObserver;
	/**
	 * Bridges binding to the audio service. On connect it reconciles the two playlists and
	 * consumes any pending auto-play, so playback starts only after a service instance exists.
	 */
	private ServiceConnection        serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef, and the value read here may be
			// null, which the checks below allow for.
			audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Controls are refreshed before the playlists are reconciled, so they reflect the
			// service's current state at once.
			updatePlaybackUi();

			// A service already paused on this playlist restarts the blinking time label, the same
			// as the handling of a Paused broadcast.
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
					Playlist tmpPlaylist = audioService.getPlaylist();

					// A service holding a non-empty playlist keeps it. When that playlist matches
					// this screen's, the screen adopts the service's instance so both share one
					// current index and one state. A missing or empty service playlist is replaced
					// by this screen's playlist instead.
					if ((tmpPlaylist != null) && (tmpPlaylist.size() != 0)) {

						if (playlist.matches(tmpPlaylist)) {
							playlist = tmpPlaylist;
							audioService.trackIndex = 0;
							audioService.setAutoResume(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

							if (adapter != null) {
								adapter.setPlaylist(tmpPlaylist);
							}
						}

					} else {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
						audioService.setAutoResume(false);
					}

					// An auto-play request from the launching intent wins over a pending play of the first track.
					// Both are consumed once here, so a later reconnect does not restart playback.
					if (autoPlayTrackIndex >= 0) {
						playTrackAt(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						pendingAutoPlay = false;
					} else if (pendingAutoPlay) {
						playTrackAt(0);
						pendingAutoPlay = false;
					}
				}
			}

			// Icons are redrawn from the modes that getShuffleMode and getRepeatMode return, where
			// saved preferences take priority over either playlist's own modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// connection to the AudioCacheService
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service's file selection and merge calls run before CacheSyncTask starts,
			// so the task reads entries only after the cache has been given its file names.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio198795_cache.dat");
			// The rows' cache states are brought in line once the cache is reachable.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio198795.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing cacheBound lets the next onStart bind the cache service again.
			cacheBound = false;
			cacheObserver = null;
		}
	};

	//----------------------------------------------------------------------------------------------
	//                <AudioCacheServiceReceiver>.onReceive()
	//----------------------------------------------------------------------------------------------
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//----------------------------------------------------------------------------------------------
	//                <AudioServiceReceiver>.onReceive()
	//----------------------------------------------------------------------------------------------
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is dropped unless the service is playing this screen's playlist, so
		 * playback of another playlist never changes these controls. STATE_CHANGED updates the
		 * controls per state, POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the
		 * title, and ERROR shows its message.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			// determine the type of broadcast
			String                    action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.sellarex.KicauBurungLengkap.broadcast.STATE_CHANGED".equals(action)) {
				// get the new state from the extras bundle
				String playbackStateName = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.STATE");
				intent.getIntExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);

				// valueOf throws for a name outside PlaybackState, and also for a missing extra,
				// so each STATE_CHANGED sender must include a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateName);

				switch (state) {

					// if we are preparing, show the track title, show the pause button and reset the time indicator
					case Preparing: {

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						// reset the seek bar and time indicator
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}

					case Playing: {
						// updatePlaybackUi reads position and duration from the service and starts
						// the one-second progress loop for a playing track.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}

					// if we are stopped, reset the seek bar and time indicator, show the play button
					// and clear the track title
					case Stopped: {
						// reset the seek bar and time indicator
						if (seekBar == null) {
							// onStop clears the seek bar reference, so it is looked up again here
							// before being reset.
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// On stop the title is cleared unless it already shows the no_track
						// placeholder, which then stays visible.
						if (statusText != null) {

							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					}

					// if we are paused, then show the play button and blink the time indicator
					case Paused: {
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;
					}

					default:
						break;
				}

				// Every state change redraws the rows so their play-state markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if ((adapter != null)) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.sellarex.KicauBurungLengkap.broadcast.POSITION_CHANGED".equals(action)) {
				// broadcast sent when seeking
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.sellarex.KicauBurungLengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					// The position extra is in the same units as the bar's progress, and
					// TimeFormatter turns it into the label text.
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.sellarex.KicauBurungLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// broadcast sent when the Now Playing text of the stream changes
				// set the new Now Playing text for the title
				String text = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.NOW_PLAYING_TEXT");

				// An empty or missing text becomes no_track. While the service is stopped, a real
				// text is blanked instead unless the title already shows no_track, so a late
				// stream title does not appear on a stopped player.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						   (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
			} else if (!"com.sellarex.KicauBurungLengkap.broadcast.TRACK_CHANGED".equals(action)
					&& "com.sellarex.KicauBurungLengkap.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch: TRACK_CHANGED fails the first test,
				// and the second test then requires ERROR.
				String errorMessage = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}

			}
		}
	}

	//----------------------------------------------------------------------------------------------
	//                <SetRingtoneReceiver>.onReceive()
	//----------------------------------------------------------------------------------------------
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// determine the type of broadcast
			String action = intent.getAction();

			if (!"com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.sellarex.KicauBurungLengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	//                <PlaylistManagerReceiver>.onReceive()
	//----------------------------------------------------------------------------------------------
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Reacts to the playlist manager service. LOADED and EXPANDED swap in the manager's
		 * current playlist, NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING ends
		 * the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// determine the type of broadcast
			String action = intent.getAction();

			if ("com.sellarex.KicauBurungLengkap.Audio198795.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist tmpPlaylist;
				boolean setPlaylist = true;

				// setPlaylist is decided before the swap. It is true only when the service exists
				// and either has no playlist or has one matching this screen's, and only then is
				// the new playlist installed again after syncServicePlaylist.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
					setPlaylist = false;
				}

				// Modes are read before the swap because getShuffleMode and getRepeatMode can fall
				// back to this.playlist, which is about to change.
				Playlist.RepeatMode origRepeatMode = getRepeatMode();
				Playlist.ShuffleMode origShuffleMode = getShuffleMode();

				// get the playlist that has been loaded
				tmpPlaylist = Audio198795_PlaylistManager.getCurrentPlaylist();

				if (tmpPlaylist != null) {
					playlist = tmpPlaylist;
					playlist.repeatMode = origRepeatMode;
					playlist.shuffleMode = origShuffleMode;

					// syncServicePlaylist carries the service's current track into the new
					// playlist before the list is redrawn from it.
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist, now carrying the kept modes, is written back to the
					// JSON file through the manager service.
					savePlaylistToFile();

					if (setPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					updatePlaybackUi();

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

			} else if ("com.sellarex.KicauBurungLengkap.Audio198795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the list is rebuilt by expansion. That answers
				// later with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();

			} else if ("com.sellarex.KicauBurungLengkap.Audio198795.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as the loaded case but without a save here, because expandPlaylist
				// asks the manager to save after expanding. The spinner stops whether or not a
				// playlist came back.
				Playlist tmpPlaylist;
				boolean setPlaylist = true;

				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
					setPlaylist = false;
				}

				Playlist.RepeatMode origRepeatMode = getRepeatMode();
				Playlist.ShuffleMode origShuffleMode = getShuffleMode();

				tmpPlaylist = Audio198795_PlaylistManager.getCurrentPlaylist();

				if (tmpPlaylist != null) {
					playlist = tmpPlaylist;
					playlist.repeatMode = origRepeatMode;
					playlist.shuffleMode = origShuffleMode;

					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (setPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				stopRefreshSpinner();

			} else if (!"com.sellarex.KicauBurungLengkap.Audio198795.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.sellarex.KicauBurungLengkap.Audio198795.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch, since PLAYLIST_SAVED fails the first
				// test.
				String status = intent.getStringExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws for a status name outside PlaylistState. Only ERROR_EXPANDING
					// has an effect, ending the spinner started by expandPlaylist.
					PlaylistState pmStatus = PlaylistState.valueOf(status);

					switch (pmStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	//                     CacheSyncTask
	//----------------------------------------------------------------------------------------------
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the creator before execute. doInBackground reads the activity's playlist and both
		 * services through it on the background thread.
		 */
		Audio198795       activity;

		//------------------------------------------------------------------------------------------
		//                  <CacheSyncTask>.doInBackground()
		//------------------------------------------------------------------------------------------
		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true whenever a cache entry is changed, which tells onPostExecute to redraw
			// the list.
			boolean   result = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				AudioItem playingItem;
				int       count;
				boolean   connected = NetworkState.isConnected();

				// With the audio service present, the pass also fixes each row's play state.
				// Without it, only the file checks in the else branch run.
				if (activity.audioService != null) {
					boolean playingSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					// A row counts as the playing one only when playingSamePlaylist holds and the
					// row matches the service's current item.
					playingItem = playingSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					count = activity.playlist.size();

					for (int i = 0; i < count; i++) {

						// Checked per item so a cancel from onStop ends the loop early instead of
						// after the whole list.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						// Cache entries are keyed by the track url.
						String    key  = item.url;
						boolean   isCurrent = item.matches(playingItem);

						if (activity.audioCacheService.containsItem(key)) {
							CacheItem cachedItem = activity.audioCacheService.getItem(key);

							boolean fileExists = true;

							// An entry flagged as cached whose file is gone is unflagged. An
							// unflagged DOWNLOADED entry is flagged if its file exists and reset
							// to NONE if not. Example: a downloaded track deleted from storage
							// loses its cached flag and its row is redrawn.
							if (cachedItem.cached) {
								fileExists = (activity.audioCacheService != null) && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cachedItem.fileName))).exists();

								if (!fileExists) {
									activity.audioCacheService.setItemFlag(key, false);
									result = true;

								}
							} else {

								if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = (activity.audioCacheService != null) && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cachedItem.fileName))).exists();

									if (fileExists) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}

									result = true;
								}
							}

							CacheItem.CacheState status = cachedItem.state;

							// A QUEUED item is handed back to the download queue only while the
							// network is connected. Live streams and non-downloadable items are never
							// queued.
							if (connected && (status == CacheItem.CacheState.QUEUED)) {

								if (item.isRemote() && !item.source.isLive()) {
									activity.audioCacheService.queueDownload(item.url);
								}

							} else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {

								if (!playingSamePlaylist || !isCurrent) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}

						// The current row takes STREAMING, PLAYING or PAUSED from the live service
						// state. If the service is neither playing nor paused, the row is left
						// alone and result stays unchanged.
						if (playingSamePlaylist && isCurrent) {

							if (activity.audioService.isPlaying()) {

								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
							} else {
								continue;
							}

							result = true;
						}
					}
				} else {
					// Without the audio service only file presence is reconciled. Play states are
					// left as they are.
					count = activity.playlist.size();

					for (int i = 0; i < count; i++) {

						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String    key  = item.url;

						if (activity.audioCacheService.containsItem(key)) {
							CacheItem cachedItem = activity.audioCacheService.getItem(key);
							boolean fileExists = true;

							if (cachedItem.cached) {
								fileExists = (activity.audioCacheService != null) && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cachedItem.fileName))).exists();

								if (!fileExists) {
									activity.audioCacheService.setItemFlag(key, false);
								} else {
									// A cached entry whose file is present needs no change, so
									// result is not set for it.
									continue;
								}

								result = true;
							} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {

								fileExists = (activity.audioCacheService != null) && (cachedItem.fileName != null) && (cachedItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cachedItem.fileName))).exists();

								if (fileExists) {
									activity.audioCacheService.setItemFlag(key, true);
								} else {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}

								result = true;
							}
						}
					}
				}
			}

			return result;
		}

		//------------------------------------------------------------------------------------------
		//                    <CacheSyncTask>.onCancelled()
		//------------------------------------------------------------------------------------------
		@Override
		protected final void onCancelled() {

		}

		//------------------------------------------------------------------------------------------
		//                  <CacheSyncTask>.onPostExecute()
		//------------------------------------------------------------------------------------------
		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread with the Boolean from doInBackground. A cancelled task, or a
			// pass that changed nothing, skips the redraw.
			Boolean needsRefresh = (Boolean) result;

			if (isCancelled() || !needsRefresh) {
				return;
			}

			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Flips the current-time label between visible and invisible on each tick, which makes a
	 * paused position blink. stopTimeBlink stops it and forces the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {

			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Created with no looper argument, so it posts to the thread that built the activity, which is
	 * the main thread. showTrackInfo relies on this to touch views from loader callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and current time once a second. It reschedules itself only while the
	 * service is playing, so a pause or stop ends the loop until updatePlaybackUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {

			if (audioService != null) {

				if (seekBar != null) {
					int currentPosition = audioService.getPosition();

					// A position of -1 means none is known, and the label then shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, -1 for none.
	 * onServiceConnected or refreshList consumes it once, so auto-play starts only once per
	 * launch.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Builds the share text for a track. For example, title "Song", album "A" and year "2001" give
	 * "Song (A, 2001)", with " " and the url appended when the url is shareable. With no title,
	 * the url alone is used, wrapped in the listening_to string. With neither, the result is empty.
	 */
	private String describeItem(AudioItem audioItem) {
		String description = "";

		if (audioItem != null) {
			String name = audioItem.title;
			String album = audioItem.album;
			String artist = audioItem.artist;
			String year = audioItem.year;

			if ((name != null) && (name.length() > 0)) {
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// More examples: artist "Bob" and year "1999" with no album give "Song (Bob,
				// 1999)", and year alone gives "Song (1999)". With all three parts the result is
				// "Song (A, Bob, 2001)".
				if (hasAlbum || hasArtist || hasYear) {
					name += " (";

					if (hasAlbum) {
						name += album;

						if (hasArtist) {
							name += ", ";
							name += artist;
						}

						if (hasYear) {
							name += ", ";
							name += year;
						}
					} else {

						if (hasArtist) {
							name += artist;

							if (hasYear) {
								name += ", ";
								name += year;
							}
						} else if (hasYear) {
							name += year;
						}
					}

					name += ")";
				}

				if (audioItem.isShareable()) {

					if (name.length() > 0) {
						name += " ";
					}

					name += audioItem.url;
				}

				description = name;
			} else {
				name = audioItem.url;

				if ((name != null) && (name.length() > 0)) {
					description = audioItem.url;
				}
			}
		}

		// Every non-empty description, titled or not, is passed through the listening_to format
		// string.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * First step of setting a ringtone, notification or alarm sound once write-settings is
	 * granted. It makes sure external storage write permission is held before setAsSound runs for
	 * the parked action.
	 */
	private void requestSoundPermissionAndSet(int action, int position) {
		// Action and position are parked in fields because the rationale dialog and the system
		// permission callback come back later without them.
		pendingRequestCode = action;
		pendingTrackIndex = position;

		// Without the grant, a rationale dialog comes first when the platform asks for one;
		// otherwise the system prompt is requested directly with the action number as request
		// code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
															   new DialogInterface.OnClickListener() {

															   @Override
															   public final void onClick(DialogInterface dialog, int which) {
																	 switch (which) {

																			case DialogInterface.BUTTON_POSITIVE: {
																				// The parked action number doubles as the request
																				// code, so onRequestPermissionsResult can tell which
																				// sound type to set.
																				ActivityCompat.requestPermissions(Audio198795.this,
																												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																												pendingRequestCode);
																				break;
																			}

																			case DialogInterface.BUTTON_NEGATIVE: {
																				pendingRequestCode = -1;
																				pendingTrackIndex = -1;
																				break;
																			}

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
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
			}
		} else {

			// Permission has already been granted
			switch (pendingRequestCode) {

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

			// On this already-granted path the parked action is finished and cleared here. On the
			// request paths the dialog listeners or onRequestPermissionsResult clear it.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so the answer is true. From API 23
	 * the system reports whether this app may write settings.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Codes 1 to 3 come from requestSoundPermissionAndSet and mirror its action numbers, and
		// other codes go to the base class. The parked action is cleared after every result,
		// granted or not.
		switch (requestCode) {

			case 1: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {

				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {

				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void startPlaylistLoad(long expirationInterval) {
		// Asks the manager service to load the saved JSON playlist. The max age limits how old the
		// saved file may be: a day from onCreate and onRestart, 0 when track info is pending. The
		// answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.sellarex.KicauBurungLengkap.Audio198795.PlaylistManager.action.LOAD",
								   null,
								   this,
								   Audio198795_PlaylistManager.class);

		intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", "Audio198795_playlist.json");
		intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInterval);

		startService(intent);
	}

	//----------------------------------------------------------------------------------------------
	//                    <Audio198795>.showTrackInfo()
	//----------------------------------------------------------------------------------------------
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		// Called when a metadata fetch ends. Loader state is cleared at once, then on the main
		// thread the progress dialog is replaced by the info dialog filled from the item and any
		// metadata.
		Runnable runnable;
		infoLoader = null;
		pendingInfoItem = null;

		if (handler != null) {
			runnable = new Runnable() {
				@Override
				public void run() {

					// get rid of the progress dialog
					removeDialog(3);

					String shoutcastInfo;

					// Without metadata only the item title is shown. With metadata the stream
					// title is added after a blank line, and lines for online status, current and
					// unique listeners, peak, maximum and bitrate are built, each ending in the
					// platform line separator except the last.
					if ((metadata == null) || (metadata == TrackMetadata.empty())) {
						shoutcastInfo = "";
						trackInfoTitle = audioItem.title;
					} else {
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = (metadata.getStreamTitle().length() > 0) ? audioItem.title + newLine + newLine + metadata.getStreamTitle() : audioItem.title;

						shoutcastInfo = getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
						shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
						shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
						shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					// set up the variables that will be used in the track info dialog
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are always blank on this path, so onPrepareDialog
					// hides those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;

					// show the track info dialog
					showingTrackInfo = true;
					showDialog(2);

					// check to see if the track status has changed
					isNotLastBadUrl(audioItem.url);
				}
			};

			handler.post(runnable);
		}
	}

	/**
	 * SHUFFLE keeps the drawable already set and tints it active. SEQUENTIAL and any other value
	 * reset it to the shuffle drawable tinted inactive.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton v = findViewById(R.id.indicator_shuffle);

		if (v != null) {
			int  color;

			switch (shuffleMode) {

				case SEQUENTIAL: {
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;
				}

				case SHUFFLE: {
					color = activeIconColor;
					break;
				}

				default: {
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					v.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, stores it as
	 * PLAYLIST_MODE so later getShuffleMode calls return it, and toasts the prompt if one is
	 * given. Menu callers pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt) {


		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist    servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

				// The service's playlist is reshuffled only when there is no local playlist or its
				// order differs from the local one, so a playlist already reshuffled above is not
				// shuffled a second time.
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the stored mode is in place before any later
				// read.
				editor.commit();
			}
		}

		if ((prompt != null) && (prompt.length() > 0)) {
			showToast(prompt);
		}
	}

	/**
	 * OFF shows the plain repeat drawable tinted inactive, ONE_TRACK the repeat-one drawable
	 * tinted active, and ALL_TRACKS the plain drawable tinted active. In every non-default case
	 * the final setColorFilter decides the tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView v = findViewById(R.id.indicator_repeat);

		if (v != null) {
			int color;

			switch (repeatMode) {

				case OFF: {
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
				}

				case ONE_TRACK: {
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeIconColor;
					break;
				}

				case ALL_TRACKS: {
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeIconColor;
					break;
				}

				default: {
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, stores it as REPEAT_MODE, and toasts
	 * the prompt if one is given. The options menu passes null for a silent change.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((prompt != null) && (prompt.length() > 0)) {
			showToast(prompt);
		}
	}

	/**
	 * One listener receives both buttons and tells them apart by its which argument.
	 * cancelListener covers the back key and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
						 .setMessage(message)
						 .setPositiveButton(android.R.string.ok, listener)
						 .setNegativeButton(android.R.string.cancel, listener)
						 .setOnCancelListener(cancelListener)
						 .create();

		dialog.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// At most one of play and pause is visible. Pause shows only when playing and the service
		// is on this playlist, so playback of another playlist shows a play button here.
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {

			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {

			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Compares the given url with lastBadUrl. Null never counts as changed.
	 */
	private boolean  isNotLastBadUrl(String url) {
		return (url != null) && !url.equals(lastBadUrl);
	}

	/**
	 * Saved under LastBad7Html and restored in onCreate. Being volatile, a write from any thread
	 * is visible to readers on other threads.
	 */
	volatile String              lastBadUrl;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio198795_activity_title);
	}

	private void requestWriteSettingsAndSet(final int action, final int position) {
		// Explains the need, then opens the system write-settings screen for this package with
		// request code 50. onActivityResult continues with the parked action if the grant was
		// given.
		pendingRequestCode = action;
		pendingTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {

							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.sellarex.KicauBurungLengkap"));
								startActivityForResult(intent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}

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

	private void showToast(String message) {

		if ((message != null) && (message.length() > 0)) {

			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int newToolbarAccentColor) {

		// -1 means no accent was supplied. The colour then comes from the toolbar theme's primary
		// colour, or stays as it was if the theme attribute is missing.
		if (newToolbarAccentColor == -1) {

			int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (toolbarThemeResId != 0) {
				newToolbarAccentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
				activeIconColor = newToolbarAccentColor;
			}

		} else {
			activeIconColor = newToolbarAccentColor;
		}

		// The inactive colour starts equal to the active one and becomes the theme's secondary
		// colour when a toolbar theme exists.
		inactiveIconColor = activeIconColor;

		int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

		if (toolbarThemeResId != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), activeIconColor);
		}

		ImageView playIcon = findViewById(R.id.play);

		if (playIcon != null) {
			playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = findViewById(R.id.pause);

		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleText = findViewById(R.id.track_title);

		if (trackTitleText != null) {
			trackTitleText.setTextColor(activeIconColor);
		}

		TextView currentTimeText = findViewById(R.id.time_current);

		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeIconColor);
		}

		ImageView prevIcon = findViewById(R.id.prev);

		if (prevIcon != null) {
			prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = findViewById(R.id.next);

		if (nextIcon != null) {
			nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = findViewById(R.id.time_total);

		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeIconColor);
		}
	}

	private void setAsSound(int trackIndex, int type) {

		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and telephony for ringtones. The first failure shows a long toast; otherwise
		// SetRingtoneService receives the item, folder and sound type.
		if (isStorageMounted()) {

			if (playlist != null) {
				// An invalid index gives null, which reaches the could-not-get-item toast below.
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (item != null) {

					if (item.source.isLive()) {
						String errorMessage = getString(R.string.unable_to_set_live_stream,
														getSoundTypeName(type));

						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						// Warn the user that the ringtone will not be set
						String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					} else {
						// Start the ringtone service and send it the selected item
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {
					String errorMessage = getString(R.string.error_could_not_get_selected_item);

					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}
			} else {
				String errorMessage = getString(R.string.error_no_playlist);

				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			}
		} else {
			String errorMessage = getString(R.string.unable_to_set_no_external_storage,
											getSoundTypeName(type));

			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony present, so only a device that reports
		// PHONE_TYPE_NONE is refused ringtones.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private SharedPreferences getPrefs() {
		// Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. List position and
		// playback state go to getPreferences instead.
		return getSharedPreferences("com.sellarex.KicauBurungLengkap.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference wins. loadSavedRepeatMode returns OFF when nothing was stored, so
		// the playlist and service fallbacks apply only when it returns null, which happens when
		// no preferences object is available.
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

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: saved value first, with SEQUENTIAL stored as the default,
		// then the local playlist, then the service.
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

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode     result = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			// valueOf throws if the stored name is not a RepeatMode constant.
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return result;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode  result = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
			// valueOf throws if the stored name is not a ShuffleMode constant.
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultName));
		}

		return result;
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			// Uses the activity's own preferences file, separate from getPrefs.
			int firstPartiallyVisibleItemIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				// Scrolls so the saved row is visible. A position beyond the current list is
				// passed straight to the layout manager.
				layoutManager.scrollToPosition(firstPartiallyVisibleItemIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when no row is fully visible, together with
			// the playlist's playback state and current index. restoreListPosition reads back only
			// listIndex.
			int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
				firstVisibleItemIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		// True only when the service and both playlists exist and matches() accepts the service's
		// one. The receiver, the buttons and updatePlaybackUi all gate on this.
		return (audioService != null) && (playlist != null) && (playlist.matches(servicePlaylist));
	}

	// bring the audio service's playlist in line with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {

		// When the service holds a different but matching playlist, its current track is carried
		// into newPlaylist: by the service's index if that item is still current, else by finding
		// the item, then its url, in newPlaylist. Example: service at index 4 whose item sits at 2
		// in the new list leaves newPlaylist at 2. A non-matching playlist returns early, leaving
		// the service untouched.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.sameAs(playlist)) {

					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int currentTrack = servicePlaylist.getCurrentIndex();

					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();

						if (serviceItem != null) {
							currentTrack = newPlaylist.indexOf(serviceItem);

							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUrl(serviceItem.url);
							}
						} else {
							currentTrack = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// Copies the service's state so the adopted playlist reports what the service is
				// doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Set the audio service's playlist
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 50 is the write-settings screen. If the grant now holds, the parked action
		// moves on to the storage permission step; otherwise it is dropped.
		if (requestCode == 50) {

			if (canWriteSettings()) {

				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestSoundPermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}

			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int newToolbarColor, int newToolbarAccentColor) {

		// -1 means no toolbar colour, so the controls bar keeps its background while the icons are
		// still recoloured.
		if (newToolbarColor != -1) {
			toolbarColor = newToolbarColor;
			LinearLayout musicControlsView = findViewById(R.id.music_controls);

			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(newToolbarAccentColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {

		// Dispatches the control buttons: transport actions go to the service as started-service
		// intents, and the shuffle and repeat buttons change the saved modes.
		if (view == null) {
			return;
		}

		switch (view.getId()) {

			case R.id.play: {
				if (audioService != null) {
					// Play installs this screen's playlist in the service first, then starts it at
					// the playlist's current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}

			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.prev: {

				// With the service on this playlist, prev and next go to the service. Otherwise
				// only the local current index moves and the list redraws, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter ad = recyclerView.getAdapter();

					if (ad != null) {
						ad.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;
			}

			case R.id.next: {

				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter ad = recyclerView.getAdapter();

					if (ad != null) {
						ad.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;
			}

			case R.id.indicator_shuffle: {
				// Shuffle toggles between two states, each confirmed with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

				break;
			}

			case R.id.indicator_repeat: {
				Playlist.RepeatMode mode = getRepeatMode();

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
				// confirmed with a toast.
				switch (mode) {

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

					default:
						break;
				}

				break;
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// Context items use the group id as the action and the item id as the playlist position,
		// matching onCreateContextMenu. Any change to the group numbers must be made in both places.
		int menuId = item.getItemId();

		if (menuId == -1) {
			result = super.onContextItemSelected(item);
		} else {
			int     groupId = item.getGroupId();

			result = true;

			switch (groupId) {

				case 1: {
					// If write-settings is already granted the storage permission step runs next;
					// otherwise the write-settings request comes first. The group number travels
					// on as the parked action. Groups 2 and 3 follow the same path.
					if (ringtoneAllowed) {

						if (canWriteSettings()) {
							requestSoundPermissionAndSet(1, menuId);
						} else {
							requestWriteSettingsAndSet(1, menuId);
						}
					}

					break;
				}

				case 2: {
					if (notificationAllowed) {

						if (canWriteSettings()) {
							requestSoundPermissionAndSet(2, menuId);
						} else {
							requestWriteSettingsAndSet(2, menuId);
						}
					}

					break;
				}

				case 3: {
					if (alarmAllowed) {

						if (canWriteSettings()) {
							requestSoundPermissionAndSet(3, menuId);
						} else {
							requestWriteSettingsAndSet(3, menuId);
						}
					}

					break;
				}

				case 4: {
					// Shares the row's description, falling back to the station name when
					// describeItem yields nothing.
					if (shareAllowed) {
						int messageId;
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(menuId);

							if (audioItem != null) {
								String note = describeItem(audioItem);

								if (note.length() == 0) {
									note = getString(R.string.listening_to, AppDefaults.getStationName(this, stationId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, note);
							} else {
								messageId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}
						} else {
							messageId = R.string.error_no_playlist;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					break;
				}

				case 18: {
					// Resets the row's saved progress to 0. When the service is on this playlist
					// and the row is playable, the service also seeks to 0. The list redraws after
					// either change.
					boolean needsRefresh = false;

					if ((audioService != null) && (playlist != null)) {

						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(menuId)) {
							audioService.trackIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(menuId), 0);
							}

							needsRefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(menuId), 0);
							needsRefresh = true;
						}

						if (needsRefresh) {
							RecyclerView.Adapter ad = recyclerView.getAdapter();

							if (ad != null) {
								ad.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				case 19: {

					// Deletes the row's cached file through the bound cache service, or through a
					// DELETE intent to it when not bound.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuId);

						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.url);
							} else {
								Intent intent = new Intent("com.sellarex.KicauBurungLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}

					break;
				}

				case 13: {
					// Cancelling a download needs the bound cache service; without it the action
					// does nothing.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(menuId);

						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}

					break;
				}

				case 12: {
					// Queues a download for remote, non-live tracks only. Without a bound cache
					// service a DOWNLOAD intent with AUTOPLAY false is sent instead.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuId);

						if ((audioItem != null) && audioItem.isRemote() && !audioItem.source.isLive()) {
							Intent intent;

							if (audioCacheService == null) {
								intent = new Intent("com.sellarex.KicauBurungLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.queueDownload(audioItem.url);
							}
						}
					}

					break;
				}

				case 11: {
					// Download-then-play for remote, non-live tracks. A PLAY intent carrying the
					// row index, playlist id, manager prefix, title and a pending load intent is
					// wrapped in a PendingIntent and handed to the cache service. Each
					// PendingIntent gets its own IdGenerator request code, since the system treats
					// intents that differ only in extras as one pending intent.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuId);
						if ((audioItem == null) || !audioItem.isRemote() || audioItem.source.isLive()) {
							break;
						}
						int uniqueId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String itemTitle = audioItem.title;
						Intent serviceIntent = new Intent("com.sellarex.KicauBurungLengkap.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX", menuId);
						serviceIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							serviceIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						serviceIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_MANAGER_PREFIX",
								Audio198795_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							serviceIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.TITLE", itemTitle);
						}
						Intent loadIntent = Audio198795_PlaylistManager.createLoadIntent(this, "Audio198795_playlist.json");
						serviceIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pintent = PendingIntent.getService(this, uniqueId, serviceIntent, 0);
						if (pintent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url, false, true, pintent);
						} else {
							Intent intent = new Intent("com.sellarex.KicauBurungLengkap.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", true);
							intent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY_INTENT", pintent);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}

				case 14:
				case 15: {
					// Groups 14 and 15 both play the row.
					playTrackAt(menuId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16: {

					// Pause and stop act only when the service is on this playlist and the row is
					// playable.
					if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(menuId)) {
						audioService.trackIndex = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				}

				case 17: {

					if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(menuId)) {
						audioService.trackIndex = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

					break;
				}

				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuId);

						if (audioItem != null) {
							// Remembers the row, then shows dialog 3, whose onPrepareDialog starts
							// the info fetch.
							pendingInfoItem = audioItem;
							showDialog(3);
						}
					}

					break;
				}

				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}

		return result;
	}

	private void setCurrentTime(String time) {

		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private String getSoundTypeName(int type) {
		// Any other type throws IllegalArgumentException. The callers pass only the three
		// RingtoneManager types.
		int stringId;

		switch (type) {

			case RingtoneManager.TYPE_RINGTONE: {
				stringId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				stringId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				stringId = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(stringId);
	}

	private void setTrackTitle(String title) {
		// statusText is set even when the view is missing, so the title can be saved and restored.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void playTrackAt(int index) {
		// Moves the playlist's current index first, then requires the adapter to have a row at the
		// index; a missing row ends here after the index change. With a service, the playlist is
		// installed and PLAY sent for the index, then the service is bound with the same intent if
		// not yet bound, or the controls refresh at once.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playingItem = (playlistAdapter != null) ? playlistAdapter.getItem(index) : null;

		if (playingItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the view makes updatePlaybackUi take the service's new now-playing text
			// instead of keeping the old title.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void expandPlaylist() {
		// Registers a playlist built from the playlist name and current modes as the manager's
		// current playlist, then asks the manager service to expand the track resource arrays and
		// save the result. PLAYLIST_EXPANDED or ERROR stops the spinner started here.
		Intent intent = new Intent("com.sellarex.KicauBurungLengkap.Audio198795.PlaylistManager.action.EXPAND",
								   null,
								   getApplicationContext(),
								   Audio198795_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.name = "Audio198795/playlist_4";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio198795_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio198795_track_files);
		intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio198795_track_titles);
		intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio198795_track_descriptions);
		intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio198795_track_types);
		intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", "Audio198795_playlist.json");
		intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshSpinner();
	}

	private static String getEventName() {
		// Yields audio_event.
		return "Audio".toLowerCase() + "_event";
	}
	//----------------------------------------------------------------------------------------------
	//                             savePlaylistToFile
	//----------------------------------------------------------------------------------------------
	private void savePlaylistToFile() {
		// The manager saves whichever playlist is registered as current, so this screen's playlist
		// is registered before the SAVE intent is sent.
		Intent intent = new Intent("com.sellarex.KicauBurungLengkap.Audio198795.PlaylistManager.action.SAVE",
				null,
				this,
				Audio198795_PlaylistManager.class);

		intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", "Audio198795_playlist.json");
		Audio198795_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	//------------------------------------------------------------------------------------------------------------------
	//                   Audio198795_
	//------------------------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls and list, restores saved dialog and title state, then either starts
		// a playlist load, builds the playlist directly, or waits for a manager service that is
		// already busy.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio198795_activity_title);

		// The controls layout is inflated into the stub, and the stub is hidden if inflation gives
		// no view.
		ViewStub controlsStub = findViewById(R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View result = controlsStub.inflate();

			if (result == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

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

		ImageButton prev = findViewById(R.id.prev);

		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = findViewById(R.id.next);

		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = AppDefaults.getStationId(this);
		}

		// true when track info was being shown or fetched before the activity was recreated
		boolean trackInfoPending;

		// Restores what onSaveInstanceState wrote. A parcelled pendingInfoItem means a fetch was
		// running, which also counts as track info pending.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingInfoItem != null) {
				trackInfoPending = true;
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
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// If the manager service is idle, expandable playlists are loaded from the saved file, and
		// other playlists are built from the resource arrays and shown at once. If it is busy, its
		// broadcast will deliver the playlist, and the spinner shows while it expands.
		if (!Audio198795_PlaylistManager.isLoadingOrExpanding(Audio198795.this)) {
			playlistExpandable = Playlist.isExpandable(Audio198795.this, R.array.Audio198795_track_types, R.array.Audio198795_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// reload the saved playlist unless it is older than a day; always reload when track info is pending
				long maxAge = DateUtils.DAY_IN_MILLIS;

				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0L;
				}

				startPlaylistLoad(maxAge);

			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio198795.this);

				expander.name = "Audio198795/playlist_4";
				Playlist.PlaylistExpander loadedExpander = expander.withResources(Audio198795.this, R.array.Audio198795_track_files, R.array.Audio198795_track_titles,
						   R.array.Audio198795_track_descriptions, R.array.Audio198795_track_types);

				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.className = getClass().getName();
				playlist = loadedExpander.build();
				refreshList();
			}

		} else {

			// Expandability is recomputed only on a fresh start; after recreation the saved values
			// stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio198795.this, R.array.Audio198795_track_types, R.array.Audio198795_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio198795_PlaylistManager.isExpanding(Audio198795.this)) {
				startRefreshSpinner();
			}

		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors use the toolbar theme's colour until onToolbarSwatchReady
		// supplies one.
		applyThemeColors(-1);
	}

	private void refreshList() {
		PlaylistAdapter  adapter;

		if (recyclerView == null) {
			return;
		}

		// If the adapter does not exist yet in the list view, create one and display the playlist;
		// if it has already been created, replace the playlist.
		if (recyclerView.getAdapter() == null) {
			// The adapter gets this activity for both the click and the context menu listener,
			// which is how onItemClick and onCreateContextMenu are reached.
			adapter = new PlaylistAdapter(this, Audio198795.this,
					Audio198795.this, playlist, R.layout.audio_list_row_audio198795);

			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Runs after the adapter is set, so the saved row exists to scroll to.
		restoreListPosition();

		if (playlist != null) {

			if (audioService != null) {

				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so a running session is not interrupted. The intent's index is
				// consumed either way.
				if (autoPlayTrackIndex >= 0) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(autoPlayTrackIndex);
					}

					autoPlayTrackIndex = -1;

				} else if (pendingAutoPlay) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}
				} else {
					return;
				}

				pendingAutoPlay = false;
			}

		}
	}

	//----------------------------------------------------------------------------------------------
	//                <Audio198795_>.onCreateDialog()
	//----------------------------------------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info dialog, built around a view kept in trackInfoView for
		// onPrepareDialog. Dialog 3 is an indeterminate progress dialog whose cancel aborts the
		// running loader. Both are managed dialogs, so onPrepareDialog refills them each time they
		// are shown.
		Dialog dialog;

		switch (id) {

			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
							   .setTitle(R.string.track_info_dialog_title)
							   .setView(trackInfoView)
							   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							// No further action needed
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog) {
							// No further action needed
							showingTrackInfo = false;
						}
					})
					.create();

				break;
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(Audio198795.this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoLoader != null) {
							infoLoader.cancel(true);
							infoLoader = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	//----------------------------------------------------------------------------------------------
	//                <Audio198795_>.onCreateOptionsMenu()
	//----------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is pinned to the toolbar or removed. The refresh item is kept only for expandable
		// playlists, and a spinner requested before the menu existed starts now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem miShare = menu.findItem(R.id.share);

			if (miShare != null) {
				miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (miShare != null) {
					miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					miShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				startRefreshSpinner();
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
		AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
	}

	//----------------------------------------------------------------------------------------------
	//                 <Audio198795_>.onDestroy()
	//----------------------------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// Cancels the metadata fetch and stops the blinker before the base teardown. The services
		// were already unbound in onStop.
		if (infoLoader != null) {
			infoLoader.cancel(true);
			infoLoader = null;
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
		// Cases that set result false, and unknown items, are also passed to the base class by the
		// final return.
		boolean result = true;
		int     id     = item.getItemId();

		switch (id) {

			case R.id.refresh: {
				// Refresh saves the list position, then expands again, ending in a
				// PLAYLIST_EXPANDED or ERROR broadcast.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.share: {
				Intent shareIntent;
				// Share text prefers the service's now-playing text plus a shareable url, then the
				// local current item through describeItem, then the station name. Example: now
				// playing "X" with a shareable url gives listening_to("X"), a space and the url.
				String streamInfo = "";

				if (audioService != null && audioService.hasTrack()) {
					String controlTitle = audioService.getNowPlayingText();

					if ((controlTitle != null) && (controlTitle.length() > 0) && !controlTitle.equals(getString(R.string.no_track))) {
						streamInfo = getString(R.string.listening_to, controlTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if ((audioItem != null) && audioItem.isShareable()) {

						if (streamInfo.length() > 0) {
							streamInfo += " ";
						}

						streamInfo += audioItem.url;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem audioItem = playlist.getCurrentItem();
					streamInfo = describeItem(audioItem);
				}

				if (streamInfo.length() == 0) {
					streamInfo = getString(R.string.listening_to, AppDefaults.getStationName(this, stationId));
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, streamInfo);
				startActivity(shareIntent);

				break;
			}

			case R.id.goto_current_track: {
				String message = getString(R.string.no_current_track);

				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}

			case R.id.repeat_mode_off: {

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}

				break;
			}

			case R.id.repeat_mode_all: {

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}

				break;
			}

			case R.id.repeat_mode_single: {

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}

				break;
			}

			case R.id.stop: {

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			default: {
				result = false;
				break;
			}
		}

		return result || super.onOptionsItemSelected(item);
	}

	//----------------------------------------------------------------------------------------------
	//                  <Audio198795_>.onPause()
	//----------------------------------------------------------------------------------------------
	@Override
	public void onPause() {
		// The list position is saved on every pause, so a return or recreation scrolls back to it.
		super.onPause();
		saveListPosition();
		retainedForConfig = false;
	}

	//----------------------------------------------------------------------------------------------
	//                <Audio198795_>.onPrepareDialog()
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 shows each optional section (artist, album, year, server info, description)
		// with its heading, rule and text only when the value is non-empty, and shows
		// track_has_no_title for a missing title. Dialog 3 starts the info fetch for
		// pendingInfoItem.
		super.onPrepareDialog(id, dialog);

		switch (id) {

			case 2: {

				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleTextView = trackInfoView.findViewById(R.id.title_text);

					if (titleTextView != null) {
						titleTextView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View spacer = trackInfoView.findViewById(R.id.artist_heading);
					View spacer2 = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

						if (spacer != null) {
							spacer.setVisibility(View.VISIBLE);
						}

						if (spacer2 != null) {
							spacer2.setVisibility(View.VISIBLE);
						}

						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {

						if (spacer != null) {
							spacer.setVisibility(View.GONE);
						}

						if (spacer2 != null) {
							spacer2.setVisibility(View.GONE);
						}

						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					spacer = trackInfoView.findViewById(R.id.album_heading);
					spacer2 = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

						if (spacer != null) {
							spacer.setVisibility(View.VISIBLE);
						}

						if (spacer2 != null) {
							spacer2.setVisibility(View.VISIBLE);
						}

						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {

						if (spacer != null) {
							spacer.setVisibility(View.GONE);
						}

						if (spacer2 != null) {
							spacer2.setVisibility(View.GONE);
						}

						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					spacer = trackInfoView.findViewById(R.id.year_heading);
					spacer2 = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

						if (spacer != null) {
							spacer.setVisibility(View.VISIBLE);
						}

						if (spacer2 != null) {
							spacer2.setVisibility(View.VISIBLE);
						}

						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {

						if (spacer != null) {
							spacer.setVisibility(View.GONE);
						}

						if (spacer2 != null) {
							spacer2.setVisibility(View.GONE);
						}

						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					spacer = trackInfoView.findViewById(R.id.shoutcast_heading);
					spacer2 = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

						if (spacer != null) {
							spacer.setVisibility(View.VISIBLE);
						}

						if (spacer2 != null) {
							spacer2.setVisibility(View.VISIBLE);
						}

						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {

						if (spacer != null) {
							spacer.setVisibility(View.GONE);
						}

						if (spacer2 != null) {
							spacer2.setVisibility(View.GONE);
						}

						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					spacer = trackInfoView.findViewById(R.id.description_heading);
					spacer2 = trackInfoView.findViewById(R.id.description_line);
					final TextView descTextView = trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

						if (spacer != null) {
							spacer.setVisibility(View.VISIBLE);
						}

						if (spacer2 != null) {
							spacer2.setVisibility(View.VISIBLE);
						}

						if (descTextView != null) {
							descTextView.setText(trackInfoDescription);
							descTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// The scroll is posted so it runs after layout has given the
								// scroll view its content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {

						if (spacer != null) {
							spacer.setVisibility(View.GONE);
						}

						if (spacer2 != null) {
							spacer2.setVisibility(View.GONE);
						}

						if (descTextView != null) {
							descTextView.setVisibility(View.GONE);
						}
					}
				}

				break;
			}

			case 3: {
				// Dialog 3 starts the fetch each time it is prepared. Live streams are queried
				// only when isNotLastBadUrl reports a change for the url; otherwise the info
				// dialog opens with empty metadata.
				final AudioItem audioItem = pendingInfoItem;

				if (audioItem != null) {

					if (audioItem.source.isLive()) {

						if (isNotLastBadUrl(audioItem.url)) {
							pendingInfoItem = audioItem;
							StreamInfoTask.FetchListener callback = new Audio198795TrackFetchListener(this, audioItem);

							StreamInfoTask task = new StreamInfoTask(callback);
							infoLoader = task;
							task.execute(audioItem.url);
						} else {
							handler.post(new Audio198795ShowTrackInfoRunnable(this, audioItem));
						}

					} else {
						pendingInfoItem = audioItem;
						TrackInfoListener callback = new Audio198795TrackInfoListener(this, audioItem);

						// Asset tracks open a descriptor inside the app's assets, prefixed by the
						// playlist folder; for example folder Audio198795/playlist_4 and url a.mp3
						// give Audio198795/playlist_4/a.mp3. Other non-live tracks go through
						// StreamMetadataTask by url.
						if (audioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							infoLoader = task;

							try {
								String fileName = audioItem.url;
								// A dialog restored before the list is back reads the folder from the list's id.
								String folder = playlist != null ? playlist.folder : "Audio198795/playlist_4";

								if ((folder != null) && !("".equals(folder))) {
									fileName = folder + "/" + fileName;
								}

								AssetFileDescriptor afd = getAssets().openFd(fileName);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								infoLoader = null;
								pendingInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											String errorInfo = getString(R.string.error_getting_track_info);
											Toast.makeText(Audio198795.this, errorInfo,
														   Toast.LENGTH_LONG).show();
										}
									});
								}
							}

						} else {
							StreamMetadataTask task = new StreamMetadataTask(callback);
							infoLoader = task;
							task.execute(audioItem.url);
						}
					}

				} else {
					if (handler != null) {
						// Without a pending item there is nothing to fetch, so an error runnable
						// is posted instead.
						handler.post(new Audio198795ErrorRunnable(this));
					}
				}

				break;
			}
		}
	}

	/**
	 * Checks the submenu entries for the current shuffle and repeat modes. The default label sends
	 * any unexpected repeat mode to the OFF entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem    modeItem;
		SubMenu     modeMenu;

		modeItem = menu.findItem(R.id.shuffle_mode);

		if (modeItem != null) {
			modeMenu = modeItem.getSubMenu();

			if (modeMenu != null) {
				Playlist.ShuffleMode  mode;
				MenuItem modeMenuItem;
				mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					modeMenuItem = modeMenu.findItem(R.id.shuffle_mode_off);
				} else {
					modeMenuItem = modeMenu.findItem(R.id.shuffle_mode_on);
				}

				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);

		if (modeItem != null) {
			modeMenu = modeItem.getSubMenu();

			if (modeMenu != null) {
				Playlist.RepeatMode   mode;
				MenuItem modeMenuItem;
				mode = getRepeatMode();

				switch (mode) {

					default:
					case OFF:
						modeMenuItem = modeMenu.findItem(R.id.repeat_mode_off);
						break;

					case ONE_TRACK:
						modeMenuItem = modeMenu.findItem(R.id.repeat_mode_single);
						break;

					case ALL_TRACKS:
						modeMenuItem = modeMenu.findItem(R.id.repeat_mode_all);
						break;
				}

				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Back from being stopped, an expandable playlist is refreshed from the manager's last status:
	 * EXPANDED triggers a new expansion, SAVED a reload accepting files up to a day old, and other
	 * statuses nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistState playlistStatus = Audio198795_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistState.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistState.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is stored only while the info dialog is up; otherwise the key is absent
	 * and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once per start with the START action; bindRequested prevents a
	 * second bind while the first is pending. The cache service is bound whenever it is not bound,
	 * each receiver is registered once, and the controls refresh.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {

			if (!bindRequested) {
				Intent serviceIntent;
				bindRequested = true;

				serviceIntent = new Intent("com.sellarex.KicauBurungLengkap.audio.action.START",
										   null,
										   this,
										   AudioService.class);

				serviceIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sellarex.KicauBurungLengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.sellarex.KicauBurungLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sellarex.KicauBurungLengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.sellarex.KicauBurungLengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.sellarex.KicauBurungLengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sellarex.KicauBurungLengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sellarex.KicauBurungLengkap.Audio198795.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sellarex.KicauBurungLengkap.Audio198795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sellarex.KicauBurungLengkap.Audio198795.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sellarex.KicauBurungLengkap.Audio198795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sellarex.KicauBurungLengkap.Audio198795.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and stops the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio198795_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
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

		// These views are looked up again on next use, because the code treats a null reference as
		// not yet found.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * If the refresh item does not exist yet, only the request is recorded; onCreateOptionsMenu
	 * calls back here once the item exists.
	 */
	private void startRefreshSpinner() {

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	private void stopRefreshSpinner() {

		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshInProgress = false;
	}

	/**
	 * With the service on this playlist and a track loaded, it sets the bar maximum, position and
	 * time labels and starts the progress loop when playing. The seek listener sends user drags to
	 * the service only for this playlist. Otherwise the bar is disabled and the controls reset to
	 * 0:00, a play button and no_track.
	 */
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {

			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// see if we should set the track title
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					String positionString;

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						positionString = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						positionString = "0:00";
					}

					setCurrentTime(positionString);

					int duration = audioService.getDuration();
					String durationString = (duration != -1) ? TimeFormatter.format(duration) : "0:00";

					setTotalTime(durationString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}

				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						if (fromUser && (audioService != null)) {

							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
						// No further processing needed
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
						// No further processing needed
					}
				};

				seekBar.setOnSeekBarChangeListener(listener);
				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter ad = recyclerView.getAdapter();

				if (ad != null) {
					ad.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Leaves the label visible whatever phase the blink was in. It does nothing until
	 * currentTimeView has been looked up.
	 */
	private void stopTimeBlink() {

		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position) {

		// Negative positions, such as a row without a valid adapter position, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, int position) {

		// Builds the row menu with the group id as the action and the row position as the item id,
		// which onContextItemSelected decodes. Track info is offered only when the row's item
		// exists.
		if (playlist != null) {

			if (playlist.isValidIndex(position)) {

				String title;
				AudioItem item = playlist.getItem(position);

				if (item != null) {
					title = item.title;

					menu.setHeaderTitle(title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				}

				// The ringtone entry is offered only when hasTelephony is true, the same
				// condition setAsSound checks for ringtones.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

}
