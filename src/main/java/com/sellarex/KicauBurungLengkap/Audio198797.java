/*
 * Shows one audio playlist as a list with a player bar, and drives a bound playback service
 * (AudioService) and a bound download cache (AudioCacheService). onCreate builds the playlist from
 * resource arrays or asks Audio198797_PlaylistManager to load or expand it, and those results come
 * back as local broadcasts. onStart binds both services and registers three receivers, and onStop
 * undoes all of it. Once the playback service connects, the activity and the service settle on one
 * playlist and any pending auto-play starts. Player state returns through AudioServiceReceiver to
 * the seek bar, title, buttons and time blink, while row context menus lead to ringtones, sharing,
 * track info and downloads.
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

import com.sellarex.KicauBurungLengkap.Playlist.AdvanceReason;
import com.sellarex.KicauBurungLengkap.Playlist.ExpandMode;
import com.sellarex.KicauBurungLengkap.Playlist.RepeatMode;
import com.sellarex.KicauBurungLengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks from the player bar buttons itself, and takes row taps and row context-menu
 * requests from PlaylistAdapter through the two adapter callback interfaces.
 */
public class Audio198797 extends AndromoActivity implements View.OnClickListener,
			PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Ids for the managed dialogs. showDialog with DIALOG_TRACK_INFO_PROGRESS makes
	 * onPrepareDialog start the metadata fetch, and the fetch result later opens DIALOG_TRACK_INFO
	 * through showTrackInfo.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private static boolean firstStart = true;
	/**
	 * Static, so every instance of this activity shares one helper; it is only consulted in
	 * isParentReachable.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	private SeekBar seekBar;
	private TextView titleView, currentTimeView, totalTimeView;
	private ImageButton playButton, pauseButton;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private MenuItem refreshMenuItem;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheConnection cacheObserver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * serviceBound turns true only inside onServiceConnected, while bindRequested is set as soon
	 * as bindService is called. onStart checks both so a connection still in progress is not bound
	 * twice, and onStop unbinds when either is set.
	 */
	private boolean serviceBound, cacheBound, bindRequested;
	private PlayerType playerType;
	/**
	 * All five start true in the constructor. The first four decide which context menu entries
	 * appear and whether the chosen action runs; shareMenuAllowed keeps or removes the share item
	 * in the options menu.
	 */
	private boolean ringtoneAllowed, notificationAllowed, alarmAllowed, shareAllowed, shareMenuAllowed;

	private boolean blinkVisible;
	private final Handler uiHandler;
	private BlinkTimer blinkTimer;

	private Toast toast;
	/**
	 * The two colors are set by applyThemeColors. pendingRequestCode (1 ringtone, 2 notification,
	 * 3 alarm) and pendingTrackIndex remember a sound-setting request while a permission dialog or
	 * the settings screen is open, with -1 meaning none.
	 */
	private int activeColor, inactiveColor, pendingRequestCode, pendingTrackIndex;
	private String statusText;
	/**
	 * refreshPending asks for the refresh action view to be expanded once the menu item exists;
	 * refreshAvailable decides whether the refresh item stays in the menu. Both survive recreation
	 * through the saved instance state.
	 */
	private boolean refreshPending, refreshAvailable;
	/**
	 * playlistExpandable is true when the resource arrays need the playlist manager to build the
	 * list. While autoPlayPending is set, track 0 is played as soon as both the playlist and the
	 * service are present.
	 */
	private boolean playlistExpandable, autoPlayPending;
	/**
	 * Row index from the AutoPlayTrack intent extra, or -1 for none. It is consumed once, by
	 * whichever of onServiceConnected and refreshAdapter first sees both a playlist and a service,
	 * and then reset to -1.
	 */
	private int autoPlayTrack;

	private View trackInfoView;
	/**
	 * State of the track info dialog, kept in fields so onSaveInstanceState can store it and a
	 * recreated activity can show the same text at the same scroll offset.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The row whose info is being fetched. It is non-null while the progress dialog is up, and it
	 * is saved so a fetch cut off by recreation runs again.
	 */
	AudioItem pendingTrackItem;
	TrackInfoLoader trackInfoTask;
	/**
	 * Compared against a stream URL before fetching its info, where a match skips the network
	 * fetch for a fallback. volatile, so a write from any thread is seen by reads on the UI
	 * thread.
	 */
	volatile String lastBadUrl;

	private int toolbarColor;
	/**
	 * Rotation of the default display, read once in onCreate; -1 until then.
	 */
	private int displayRotation;
	/**
	 * Stays -1 until onCreate fills it from AppDefaults; it supplies the station name in share
	 * texts.
	 */
	int stationId;

	/**
	 * Defaults are set here, before onCreate runs. Both colors start equal until applyThemeColors
	 * derives them from the theme, and every index-like field starts at -1 for none.
	 */
	public Audio198797()
	{
		super();
		blinkVisible = false;
		serviceBound = false;
		bindRequested = false;
		ringtoneAllowed = true;
		notificationAllowed = true;
		alarmAllowed = true;
		shareAllowed = true;
		shareMenuAllowed = true;
		activeColor = 0xDFFFFFFF;
		inactiveColor = 0xDFFFFFFF;
		autoPlayTrack = -1;
		playerType = PlayerType.STREAM;
		uiHandler = new Handler();
		// Each tick flips the current-time view between visible and invisible, so two ticks make
		// one blink. It is started while playback is paused and stopped through stopTimeBlink.
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override public final void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
		toast = null;
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		displayRotation = -1;
		stationId = -1;
	}

	/**
	 * Copies the service position into the seek bar and the time label. It then re-posts itself on
	 * the seek bar one second later, but only while the service reports playing, so the loop ends
	 * by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// The service reports -1 when it has no position, and the label then shows
					// 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// The binder carries a reference to the running service. After the UI refresh, the
		// playlist is reconciled: an empty service gets this activity's list, a service already
		// holding a matching list is adopted so both share one object, and a service holding some
		// other list is left alone. Pending auto-play then runs, with an explicit autoPlayTrack
		// taking priority over autoPlayPending.
		@Override public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// The blink is started here because the service may already be paused on this list
			// when the activity connects.
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				// An empty service playlist counts the same as none: the activity's list is
				// installed and auto-resume is turned off.
				if (p == null || p.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.matches(p))
				{
					// The service's instance replaces the local one, so the current index, shuffle
					// order and playback state are read from the same object. The adapter is
					// pointed at it too, so the rows show that state.
					playlist = p;
					audioService.trackIndex = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(p);
				}
				// Example: opened with AutoPlayTrack 3, the service plays row 3 and autoPlayTrack
				// drops back to -1, so a later reconnect does not start it again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The icons follow getShuffleMode and getRepeatMode, which prefer the saved
			// preferences over the service's values.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		// Only the flag is cleared; audioService keeps pointing at the old service object until
		// onDestroy.
		@Override public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	// Service connection for the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Takes the cache service from the binder and sets the file it works on before anything
		// else uses it, then passes the activity-specific file to mergeAndDelete. The sync task is
		// started only after both calls.
		@Override public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio198797_cache.dat");
			// The rows' cache states are brought in line once the cache is reachable.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio198797.this;
			cacheSyncTask.execute();
		}

		@Override public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Sets a track as the ringtone (type 1), notification sound (2) or alarm (3) once external
	 * storage can be written. Without the permission it asks for it, using the type as the request
	 * code, so onRequestPermissionsResult can pick the sound type and read the row from
	 * pendingTrackIndex. With the permission it calls setAsSound at once.
	 */
	private void requestRingtonePermission(int type, int position)
	{
		// pendingRequestCode and pendingTrackIndex hold the action across the permission dialog
		// and the system settings screen. -1 in either means nothing is pending, and every exit
		// path resets both.
		pendingRequestCode = type;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// True when the user denied the permission before without choosing not to be asked
			// again. The explanation dialog is shown first, and only OK goes on to the system
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio198797.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}},
					new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}});
			}
			else
			{
				// The request code is the type itself, 1 to 3, which matches the cases in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}
		// The permission is granted
		switch (type)
		{
		// Maps the menu type to the RingtoneManager constant. Any other type sets nothing and only
		// clears the pending state.
		case 1:
			setAsSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(position, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Ask the playlist manager to load the saved playlist if it is not older than maxAge
	private void loadPlaylistWithMaxAge(long maxAge)
	{
		// The manager service answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		// PlaylistManagerReceiver handles both and falls back to expandPlaylist in the second
		// case.
		Intent loadIntent = new Intent("com.sellarex.KicauBurungLengkap.Audio198797.PlaylistManager.action.LOAD", null, this,
			Audio198797_PlaylistManager.class);
		loadIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", "Audio198797_playlist.json");
		// Age limit in milliseconds. Callers pass DateUtils.DAY_IN_MILLIS, which is 86,400,000, or
		// 0 while track info is pending.
		loadIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Fills the track info fields from an item and its stream metadata, then opens the info
	 * dialog. The task and pending item are cleared first, so the progress dialog's cancel
	 * listener finds nothing left to cancel. The dialog work is posted to uiHandler, which was
	 * created with the activity on the main thread.
	 */
	void showTrackInfo(final AudioItem current, final TrackMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override public final void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String nl = System.getProperty("line.separator");
					// The shared TrackMetadata.empty() instance is treated like null and gives a
					// title-only dialog. Example: title "Dawn" with stream title "Song" gives
					// "Dawn", two line separators, then "Song".
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String descr = metadata.getStreamTitle();
						if (descr.length() > 0)
							trackInfoTitle = current.title + nl + nl + descr;
						else
							trackInfoTitle = current.title;
						// Builds five status lines joined by the platform line separator: online
						// or offline, current and unique listeners, peak, maximum, and bitrate.
						String online = getString(metadata.online != 0 ? R.string.metadata_status_online: R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast = new StringBuilder().append(online).append(nl)
							.append(currentListeners).append(nl)
							.append(peakListeners).append(nl)
							.append(maxListeners).append(nl)
							.append(bitrate).toString();
					}
					else
					{
						trackInfoTitle = current.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those three sections for these items.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = current.description;
					// A new dialog opens at the top; the offset is non-zero only after recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNotLastBadUrl(current.url);
				}
			});
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, stores it under
	 * PLAYLIST_MODE and shows the optional toast. getShuffleMode reads the stored value first, so
	 * the preference is what later code sees.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		Playlist p;
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null)
		{
			p.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !p.hasSameOrder(playlist))
					// The service playlist has other items, so it is shuffled as well
					p.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// commit writes synchronously, so the new value is stored before the method returns.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with activeColor. SEQUENTIAL and any other
	 * mode reset the plain shuffle drawable and tint it with inactiveColor. Nothing happens when
	 * the indicator view is missing.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode)
	{
		ImageButton btn = findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
			int color;
			switch (shuffleMode)
			{
			case SHUFFLE:
				color = activeColor;
				break;
			case SEQUENTIAL:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			default:
				color = inactiveColor;
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}
			btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to the local playlist, redraws the indicator and stores
	 * the mode under REPEAT_MODE, which getRepeatMode reads first. A null or empty message, as the
	 * options menu passes, shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable; both get
	 * activeColor after the switch. OFF and any other mode use the plain drawable with
	 * inactiveColor and return early.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		ImageView ind = findViewById(R.id.indicator_repeat);
		if (ind != null)
		{
			int color;
			switch (repeatMode)
			{
			case ONE_TRACK:
				ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				ind.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			case OFF:
				ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				ind.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			default:
				ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				ind.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			ind.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The same listener serves OK and Cancel, so it must tell them apart by the which argument.
	 * Dismissing with Back goes to cancelListener instead.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog =
			new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Exactly one of play and pause is visible, and pause only when show is true and the service
	 * holds this playlist. The views are looked up on first use and cached in the fields.
	 */
	private void updatePlayPauseButtons(boolean show)
	{
		boolean playing = show && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	// Check if the cached file for the given path exists
	private boolean fileExists(String path)
	{
		// False when the cache service is not bound yet or the name is null or empty; otherwise
		// the name is resolved to a file path through the cache service. CacheSyncTask calls this
		// on a background thread.
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * False for a null URL and for the URL last marked bad. While lastBadUrl is null, every
	 * non-null URL passes.
	 */
	private boolean isNotLastBadUrl(String url)
	{
		return url != null && !url.equals(lastBadUrl);
	}

	// Check if the app has permission to write to the system settings
	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) the write-settings permission is granted at install, so
		// there is nothing to check.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
			Settings.System.canWrite(this) : true;
	}

	/**
	 * Opens the system screen that lets the user allow this app to change system settings, under
	 * request code 50. onActivityResult checks again when the user returns and, if the change was
	 * allowed, continues with requestRingtonePermission using the stored type and row.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingRequestCode = type;
		pendingTrackIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permIntent.setData(Uri.parse("package:com.sellarex.KicauBurungLengkap"));
						startActivityForResult(permIntent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}},
			new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}});
	}

	// Hand the given playlist to the audio service, keeping the current track if possible
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service and carries over where the service currently is. When
		// the service holds a list other than the current local one, it goes on only if that list
		// matches newPlaylist, and then finds the service's current item in the new list. Example:
		// the service plays URL u at its index 4 and the new list has u at 2, so index 2 becomes
		// current. The playback state is copied whenever the service had a list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				if (!current.sameAs(playlist))
				{
					// A service playing an unrelated playlist keeps it, and nothing is handed
					// over.
					if (!current.matches(newPlaylist))
						return;
					// The stored index is trusted only when its item is the one the service is
					// really playing. Otherwise the item is looked up in the new list, first as an
					// item and then by URL.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUrl(item.url);
						}
						else
							index = -1;
					}
					// An index of -1 or past the end leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	// Show a toast with the specified message
	private void showToast(String message)
	{
		// One Toast is created on first use and reused, so a new message replaces the one on
		// screen instead of queueing behind it.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets activeColor and inactiveColor and tints the player bar with them. -1 means take the
	 * primary color of the toolbar theme, keeping the old value when no such theme is set.
	 * inactiveColor is the theme's secondary color derived from activeColor, or equal to it
	 * without a theme. Play, pause, prev, next, the title and both times get activeColor; the
	 * shuffle and repeat indicators get inactiveColor.
	 */
	private void applyThemeColors(int newActiveColor)
	{
		int toolbarThemeAttr, color;
		if (newActiveColor == -1)
		{
			toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr));
				activeColor = color;
			}
		}
		else
			activeColor = newActiveColor;
		inactiveColor = activeColor;
		toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0)
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr), activeColor);
		ImageView icon = findViewById(R.id.play);
		if (icon != null)
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		icon = findViewById(R.id.pause);
		if (icon != null)
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView view = findViewById(R.id.track_title);
		if (view != null)
			view.setTextColor(activeColor);
		view = findViewById(R.id.time_current);
		if (view != null)
			view.setTextColor(activeColor);
		icon = findViewById(R.id.prev);
		if (icon != null)
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		icon = findViewById(R.id.next);
		if (icon != null)
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		icon = findViewById(R.id.indicator_shuffle);
		if (icon != null)
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		icon = findViewById(R.id.indicator_repeat);
		if (icon != null)
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		view = findViewById(R.id.time_total);
		if (view != null)
			view.setTextColor(activeColor);
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream and, for ringtones, that there is a phone radio. Each failure
	 * shows a long toast. If all pass, SetRingtoneService gets the item, the playlist folder and
	 * the RingtoneManager type.
	 */
	private void setAsSound(int position, int type)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Without a phone radio there are no calls to ring for, so only the ringtone
					// type is refused there.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	// Start playing the track at the specified position
	private void playTrack(int position)
	{
		// Plays a row through the service. The item is taken from the adapter, so the adapter must
		// show this same playlist for the index to mean the same track. The whole list is handed
		// to the service, and the play intent carries the index; startService keeps the service
		// running beyond the binding.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			playIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing titleView makes updatePlayerUi take the service's now-playing text as the
			// title.
			titleView = null;
			// If the service is not bound yet, it is bound with the same intent, and
			// onServiceConnected refreshes the UI later.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlayerUi();
		}
	}

	// Set the text of the current time text view
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	// Get the name of the event to send to analytics
	private static String getEventName()
	{
		// Always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used by the context menu are valid; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String result;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	// Set the text of the track title text view
	private void setTrackTitle(String title)
	{
		// statusText mirrors the shown title. It is saved in the instance state, and other code
		// compares it with the no_track string to decide whether to replace it.
		statusText = title;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void expandPlaylist()
	{
		// Asks the playlist manager to rebuild the list from the four resource arrays and save it
		// afterwards. A shell playlist with the current modes and this class name is parked in the
		// manager first. The PLAYLIST_EXPANDED broadcast delivers the result, and the refresh
		// action stays expanded until that broadcast or an ERROR_EXPANDING status hides it.
		Intent expandIntent = new Intent("com.sellarex.KicauBurungLengkap.Audio198797.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio198797_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio198797/playlist_6";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Playlist p = builder.build();
		Audio198797_PlaylistManager.setLoadedPlaylist(p);
		expandIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio198797_track_files);
		expandIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio198797_track_titles);
		expandIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio198797_track_descriptions);
		expandIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio198797_track_types);
		expandIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", "Audio198797_playlist.json");
		expandIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	// Refresh the recycler view adapter
	private void refreshAdapter()
	{
		// Creates the adapter on first use and otherwise swaps in the current playlist, then
		// scrolls to the saved row. Auto-play runs only when the service is stopped, or paused on
		// a different playlist, so music already running is not cut off; autoPlayTrack is consumed
		// either way. Example: autoPlayTrack 3 with the service paused on this list leaves
		// playback alone and resets it to -1.
		if (recyclerView == null)
			return;
		boolean isSamePlaylist = false;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio198797));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		// Without a playlist or a service, the pending auto-play stays set for onServiceConnected.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(0);
			}
			else
				return;
			autoPlayPending = false;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrack(position);
		// Send an event to analytics
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id carries the row, and onContextItemSelected decodes both. Nothing is added
	 * for an invalid row, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio198797_activity_title);
	}

	private SharedPreferences getPrefs()
	{
		// This file is shared by name, unlike getPreferences(MODE_PRIVATE) in saveScrollPosition,
		// which is private to this activity.
		return getSharedPreferences("com.sellarex.KicauBurungLengkap.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Looks first at the saved preference, then the playlist, then the service, then falls back to
	 * OFF. loadSavedRepeatMode already defaults to OFF, so the later sources apply only when no
	 * preferences object is returned.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode result = loadSavedRepeatMode();
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = RepeatMode.OFF;
		}
		return result;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Same order as getRepeatMode, ending in SEQUENTIAL; the saved value wins whenever preferences
	 * exist.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode result = loadSavedShuffleMode();
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else
			{
				if (audioService != null)
					result = audioService.getShuffleMode();
				else
					result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the fully mounted state passes, so read-only or removed storage fails.
	 */
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * An unknown stored name makes RepeatMode.valueOf throw IllegalArgumentException; the same
	 * holds for the shuffle mode below.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			result = RepeatMode.valueOf(repeatModeName);
		}
		return result;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			result = ShuffleMode.valueOf(shuffleModeName);
		}
		return result;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * the user allowed the change and a request is pending, the storage permission step continues;
	 * otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player bar. Play hands this playlist to the service and plays from its current
	 * index, or from 0 without a playlist. Prev and next go to the service only while it holds
	 * this playlist; otherwise they move the local current track and redraw the rows. Shuffle
	 * toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				// Send an event to analytics
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
					audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
					audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			RepeatMode nextRepeatMode = getRepeatMode();
			switch (nextRepeatMode)
			{
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the row; an item id of -1 and unknown
	 * groups go to the superclass. Groups 1 to 3 first make sure system settings can be written,
	 * then go through the storage permission check.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == -1)
			return super.onContextItemSelected(item);
		// A menu item has been selected in the context menu
		int trackIndex = id;
		int type = item.getGroupId();
		switch (type)
		{
		case 1:	// Ringtone
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
					requestRingtonePermission(1, trackIndex);
				else
					requestWriteSettingsPermission(1, trackIndex);
			}
			break;
		case 2:	// Notification sound
			if (notificationAllowed)
			{
				if (canWriteSettings())
					requestRingtonePermission(2, trackIndex);
				else
					requestWriteSettingsPermission(2, trackIndex);
			}
			break;
		case 3:	// Alarm sound
			if (alarmAllowed)
			{
				if (canWriteSettings())
					requestRingtonePermission(3, trackIndex);
				else
					requestWriteSettingsPermission(3, trackIndex);
			}
			break;
		case 4:	// Share
			if (shareAllowed)
			{
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem entry = playlist.getItem(trackIndex);
					if (entry != null)
					{
						String nowPlayingText = buildNowPlayingText(entry);
						// An item that yields no text is shared as the listening_to string with
						// the station name.
						if (nowPlayingText.length() == 0)
							nowPlayingText = getString(R.string.listening_to, AppDefaults.getStationName(this, stationId));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
					startActivity(intent);
			}
			break;
		// Only records the row and opens the progress dialog; onPrepareDialog starts the fetch.
		case 6:	// Track Info
			if (playlist != null)
			{
				AudioItem entry = playlist.getItem(trackIndex);
				if (entry != null)
				{
					pendingTrackItem = entry;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			break;
		// Download and play works only for remote, non-live items. The play intent carries the
		// row, playlist id, manager prefix, title and a PendingIntent that reloads the saved
		// playlist, and is itself wrapped in a PendingIntent for the cache to fire after the
		// download. Each PendingIntent gets a fresh IdGenerator request code, so it is not merged
		// with an earlier one built from an equal intent.
		case 11:	// Download and play
			if (playlist != null)
			{
				AudioItem entry = playlist.getItem(trackIndex);
				if (entry != null && entry.isRemote() && !entry.source.isLive())
				{
					int requestId = IdGenerator.next();
					Playlist queue = playlist;
					String title = entry.title;
					Intent playIntent = new Intent("com.sellarex.KicauBurungLengkap.audio.action.PLAY",
						null, this, AudioService.class);
					playIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
					if (queue != null)
						playIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_ID", queue.id);
					playIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_MANAGER_PREFIX",
						Audio198797_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.TITLE", title);
					Intent loadPlaylistIntent =
						Audio198797_PlaylistManager.buildLoadIntent(this, "Audio198797_playlist.json");
					int loadIntentRequestCode = IdGenerator.next();
					PendingIntent loadPlaylistPendingIntent =
						PendingIntent.getService(this, loadIntentRequestCode, loadPlaylistIntent, 0);
					playIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
					PendingIntent playPendingIntent =
						PendingIntent.getService(this, requestId, playIntent, 0);
					if (playPendingIntent != null)
					{
						// Goes through the bound cache when there is one, otherwise through a
						// DOWNLOAD intent with the same URL and the autoplay request.
						if (cacheService != null)
							cacheService.download(entry.url, false, true, playPendingIntent);
						else
						{
							Intent downloadIntent = new Intent("com.sellarex.KicauBurungLengkap.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", entry.url);
							downloadIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						// Send an event to analytics
						getEventName();
						getActivityTitleForAnalytics();
					}
					else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		// Queues a remote, non-live item for download, either through the bound cache or through a
		// DOWNLOAD intent with autoplay off.
		case 12:	// Add to the download queue
			if (playlist != null)
			{
				AudioItem entry = playlist.getItem(trackIndex);
				if (entry != null && entry.isRemote() && !entry.source.isLive())
				{
					if (cacheService != null)
						cacheService.queueDownload(entry.url);
					else
					{
						Intent downloadIntent = new Intent("com.sellarex.KicauBurungLengkap.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", entry.url);
						downloadIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		case 13:	// Stop the download
			if (playlist != null && cacheService != null)
			{
				AudioItem entry = playlist.getItem(trackIndex);
				if (entry != null)
				{
					String url = entry.url;
					cacheService.cancelDownload(url);
				}
			}
			break;
		case 14:	// Play
		case 15:
		{
			playTrack(trackIndex);
			// Send an event to analytics
			getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		// Pause and stop act only when the service holds this playlist and the row is playable,
		// and auto-resume is turned off first.
		case 16:	// Pause
			if (audioService != null && playlist != null)
			{
				boolean current = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex);
				if (current)
				{
					audioService.trackIndex = 0;
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		case 17:	// Stop
			if (audioService != null && playlist != null)
			{
				boolean current = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex);
				if (current)
				{
					audioService.trackIndex = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		// Seeks the service to 0 when the row belongs to the list it holds, and zeroes the cache's
		// saved progress for the row. The rows redraw only if something changed.
		case 18:	// Reset to start
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				boolean current = playlist.matches(audioService.getPlaylist());
				if (current && playlist.isPlayable(trackIndex))
				{
					audioService.trackIndex = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
					changed = true;
				}
				else if (cacheService != null)
				{
					cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
					changed = true;
				}
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// Removes the cached copy, either through the bound cache or through a DELETE intent.
		case 19:	// Delete
			if (playlist != null)
			{
				AudioItem entry = playlist.getItem(trackIndex);
				if (entry != null)
				{
					if (cacheService != null)
						cacheService.deleteItem(entry.url);
					else
					{
						Intent deleteIntent = new Intent("com.sellarex.KicauBurungLengkap.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", entry.url);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the player bar, wires its buttons, sets up the list and restores saved state, then
	 * gets the playlist. If the manager is idle, an expandable list is loaded from its saved file
	 * and a plain one is built from the resource arrays at once. If the manager is busy, its
	 * broadcast delivers the list later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio198797_activity_title);

		// The ViewStub is replaced by the music_controls layout; View.NO_ID keeps the inflated
		// layout's own id.
		ViewStub buttonLayoutStub = findViewById(R.id.music_controls);
		if (buttonLayoutStub != null)
		{
			buttonLayoutStub.setLayoutResource(R.layout.music_controls);
			buttonLayoutStub.setInflatedId(View.NO_ID);
			View buttonLayout = buttonLayoutStub.inflate();
			if (buttonLayout == null)
				buttonLayoutStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton btn = findViewById(R.id.prev);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = findViewById(R.id.next);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = findViewById(R.id.indicator_shuffle);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = findViewById(R.id.indicator_repeat);
		if (btn != null)
			btn.setOnClickListener(this);

		// LayoutManager for the track list of the recycler view
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The field is still -1 from the constructor here.
		if (stationId == -1)
			stationId = AppDefaults.getStationId(this);

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info request cut off by a restart forces a max age of 0 on the playlist load
			// below.
			if (pendingTrackItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			gettingTrackInfo = false;
		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// -1 when the extra is absent, meaning no auto-play.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is loading or expanding, no new request is made, and the list arrives
		// through its broadcast.
		if (!Audio198797_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio198797_track_types, R.array.Audio198797_track_files);
			if (playlistExpandable)
			{
				refreshAvailable = true;
				// A saved list up to a day old, 86,400,000 ms, is accepted. With a track info
				// dialog showing or being fetched, the limit is 0.
				loadPlaylistWithMaxAge(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else
			{
				// A non-expandable list is built straight from the four resource arrays with the
				// saved modes and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio198797/playlist_6";
				builder = builder.withResources(this, R.array.Audio198797_track_files,
					R.array.Audio198797_track_titles, R.array.Audio198797_track_descriptions, R.array.Audio198797_track_types);
				builder.expandMode = ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else
		{
			// Without saved state the flags are recomputed from the resources, and the refresh
			// action is shown if an expansion is running.
			if (savedInstanceState == null)
				refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio198797_track_types,
					R.array.Audio198797_track_files);
			if (Audio198797_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, ll);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyThemeColors take the toolbar theme color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id)
		{
		// Both closing paths clear showingTrackInfo, so a recreated activity does not treat the
		// dialog as open.
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which)
					{
						// Set the flag to false when the info dialog is closed
						showingTrackInfo = false;
					}})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public final void onCancel(DialogInterface dialog)
					{
						// Set the flag to false when the info dialog is cancelled
						showingTrackInfo = false;
					}});
			AlertDialog dialog = builder.create();
			result = dialog;
			break;
		// Cancelling stops the running fetch, and removeDialog drops the managed dialog so
		// onCreateDialog builds a new one next time.
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progress = new ProgressDialog(this);
			result = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public final void onCancel(DialogInterface dialog)
				{
					// Cancel the running track info task
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}});
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the action bar; with shareMenuAllowed false it is removed.
		if (shareMenuAllowed)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// A refresh requested before the menu existed, recorded in refreshPending, is shown now
		// that the item is known.
		if (refreshAvailable)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout ll = findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, ll);
	}

	/**
	 * Cancels a running fetch and clears the service reference; the bindings and receivers were
	 * already released in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinkTimer != null)
			blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * The shuffle items do not set handled, so they also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			// Send an event to analytics
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Share text priority: the service's now-playing text (unless it is the no_track string)
		// plus the item URL when shareable, then the local current item, then listening_to with
		// the station name.
		case R.id.share:
			// Share the current track
			String shareText = "";
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, title);
				AudioItem entry = audioService.getCurrentItem();
				if (entry != null && entry.isShareable())
				{
					if (shareText.length() > 0)
						shareText += " ";
					shareText += entry.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, AppDefaults.getStationName(this, stationId));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		// Unlike the indicator button, the menu switches modes without a toast.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving on every pause keeps the row and playback position for restoreScrollPosition.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog, including dialogs restored after recreation. The info dialog is
	 * filled from the trackInfo fields, and the progress dialog chooses a fetch for
	 * pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		View v;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null)
			{
				String titleText;
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText = trackInfoTitle;
					else
						titleText = getString(R.string.track_has_no_title);
					textView.setText(titleText);
				}
				// Artist, album, year, trackInfoShoutcast and description each have a heading, a
				// divider and a text view. A null or empty value hides all three; otherwise all
				// three show.
				v = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView2 = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (v != null)
						v.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView2 != null)
					{
						textView2.setText(trackInfoArtist);
						textView2.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (v != null)
						v.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView2 != null)
						textView2.setVisibility(View.GONE);
				}
				v = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView2 = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (v != null)
						v.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView2 != null)
					{
						textView2.setText(trackInfoAlbum);
						textView2.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (v != null)
						v.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView2 != null)
						textView2.setVisibility(View.GONE);
				}
				v = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView2 = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (v != null)
						v.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView2 != null)
					{
						textView2.setText(trackInfoYear);
						textView2.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (v != null)
						v.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView2 != null)
						textView2.setVisibility(View.GONE);
				}
				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView2 = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (v != null)
						v.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView2 != null)
					{
						textView2.setText(trackInfoShoutcast);
						textView2.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (v != null)
						v.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView2 != null)
						textView2.setVisibility(View.GONE);
				}
				v = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView2 = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (v != null)
						v.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView2 != null)
					{
						textView2.setText(trackInfoDescription);
						textView2.setVisibility(View.VISIBLE);
					}
					else
						break;
				}
				else
				{
					if (v != null)
						v.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView2 != null)
						textView2.setVisibility(View.GONE);
					break;
				}
				// Posted so the scroll runs after the dialog content is laid out; before layout
				// the ScrollView has no content height and the offset would be clamped.
				final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null)
				{
					scroll.post(new Runnable() {
						@Override public final void run()
						{
							scroll.scrollTo(0, trackInfoScrollY);
						}});
				}
			}
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null)
			{
				// Live streams use StreamInfoTask, unless the URL is null or the last bad one; in
				// that case a fallback runnable is posted without any fetch.
				if (trackItem.source.isLive())
				{
					if (!isNotLastBadUrl(trackItem.url))
					{
						uiHandler.post(new Audio198797TrackInfoFallback(this, trackItem));
						break;
					}
					pendingTrackItem = trackItem;
					StreamInfoTask.FetchListener streamFetcher = new Audio198797TrackFetchListener(this, trackItem);
					StreamInfoTask streamTask = new StreamInfoTask(streamFetcher);
					trackInfoTask = streamTask;
					streamTask.execute(trackItem.url);
					break;
				}
				pendingTrackItem = trackItem;
				TrackInfoListener fetcher = new TrackInfoLoadedListener(this, trackItem);
				// Assets are read through an AssetFileDescriptor. An IOException, such as a
				// missing file or an asset stored compressed, clears the task and removes the
				// progress dialog.
				if (trackItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(fetcher);
					trackInfoTask = assetTask;
					try
					{
						String path = trackItem.url;
						// Asset paths are relative to the playlist folder, for example folder
						// "audio" and url "a.mp3" give "audio/a.mp3". An empty or null folder
						// leaves the path as it is.
						// A dialog restored before the list is back reads the folder from the list's id.
						String folder = playlist != null ? playlist.folder : "Audio198797/playlist_6";
						if (folder != null && !"".equals(folder))
							path = folder + "/" + path;
						assetTask.execute(getAssets().openFd(path));
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (uiHandler != null)
						{
							uiHandler.post(new Runnable() {
								@Override public final void run()
								{
									removeDialog(DIALOG_TRACK_INFO_PROGRESS);
								}});
						}
					}
					break;
				}
				// Any other item goes to StreamMetadataTask with its URL.
				StreamMetadataTask fileTask = new StreamMetadataTask(fetcher);
				trackInfoTask = fileTask;
				fileTask.execute(trackItem.url);
			}
			else
			{
				// No item to get the info for
				if (uiHandler != null)
				{
					uiHandler.post(new TrackInfoErrorTask(this));
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the submenu items that match the current shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = submenu.findItem(id);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatItem = submenu.findItem(id);
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type passed in requestRingtonePermission. A denial, or an
	 * empty result such as an interrupted request, sets nothing, and the pending state is cleared
	 * in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable list, an EXPANDED status expands again and SAVED reloads a list
	 * up to one day old; other states do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistState playlistStatus = Audio198797_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistState.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistState.SAVED)
			{
				// Load the saved playlist if it is up to twenty-four hours old
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those read in onCreate. The scroll offset is read from the live dialog view
	 * only while the dialog is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key. Without it, an interrupted fetch is not
		// treated as pending.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * bindService does not pass the START intent to the service's onStartCommand. The cache is
	 * bound whenever it is not bound yet. Receivers are created only when missing, since onStop
	 * unregisters and clears them. updatePlayerUi shows the idle state until the service connects.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent("com.sellarex.KicauBurungLengkap.audio.action.START", null, this,
				AudioService.class);
			startIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioReceiver == null)
		{
			// Create and register audio service receiver
			IntentFilter filter = new IntentFilter("com.sellarex.KicauBurungLengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.sellarex.KicauBurungLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sellarex.KicauBurungLengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.sellarex.KicauBurungLengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.sellarex.KicauBurungLengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			// Create and register ringtone receiver
			IntentFilter filter = new IntentFilter("com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sellarex.KicauBurungLengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			// Create and register playlist manager receiver
			IntentFilter filter = new IntentFilter("com.sellarex.KicauBurungLengkap.Audio198797.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sellarex.KicauBurungLengkap.Audio198797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sellarex.KicauBurungLengkap.Audio198797.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sellarex.KicauBurungLengkap.Audio198797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sellarex.KicauBurungLengkap.Audio198797.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio198797.PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		updatePlayerUi();
	}

	/**
	 * Saves the expandable list unless the manager is already saving or expanding it, then
	 * releases everything onStart acquired. A binding still in progress is unbound too, since each
	 * bindService call needs its own unbindService. The cached views are dropped so updatePlayerUi
	 * looks them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio198797_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * vibrantColor -1 means no swatch and leaves the bar color alone. The muted color goes to
	 * applyThemeColors, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor)
	{
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			LinearLayout musicBar = findViewById(R.id.music_controls);
			if (musicBar != null)
				musicBar.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(mutedColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Ask the playlist manager to save the playlist
	private void savePlaylist()
	{
		// The playlist is parked in the manager before the SAVE request, the same order that
		// expandPlaylist uses for its request.
		Intent saveIntent = new Intent("com.sellarex.KicauBurungLengkap.Audio198797.PlaylistManager.action.SAVE",
			null, this, Audio198797_PlaylistManager.class);
		saveIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", "Audio198797_playlist.json");
		Audio198797_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, in activity-private preferences, plus
	 * the playback state name and current index when a playlist exists.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the stored row, or to 0 when none was stored.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * True whenever the service holds a playlist matching the local one, whether or not it is
	 * playing; the player bar updates and AudioServiceReceiver depend on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before onCreateOptionsMenu has run there is no menu item, so refreshPending records the
	 * request and onCreateOptionsMenu repeats it.
	 */
	private void showRefreshAction()
	{
		refreshPending = false;
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
		else
			refreshPending = true;
	}

	/**
	 * Collapses the refresh action and drops any pending request.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshPending = false;
	}

	/**
	 * The blink may have left the time hidden, so it is made visible again. Nothing happens while
	 * the time view has not been looked up.
	 */
	private void stopTimeBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up on every call because onStop clears it. With this playlist in the
	 * service, the bar is enabled and filled from the duration and position, the progress loop
	 * starts while playing, and user drags seek. Otherwise everything shows the idle 0:00 and
	 * no_track state.
	 */
	private void updatePlayerUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view was reset, no title was shown yet,
					// or it still reads no_track, so a text set by a broadcast is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					String timeText;
					// -1 from the service means unknown and shows 0:00; the same rule applies to
					// the duration below.
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);
					int duration = audioService.getDuration();
					if (duration != -1)
						timeText = TimeFormatter.format(duration);
					else
						timeText = "0:00";
					setTotalTime(timeText);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				// A new listener replaces the old one on each call. Only user drags seek, and only
				// while this playlist is still in the service; the label follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public void onStopTrackingTouch(SeekBar seekBar) {}});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					// Update the views for the current track
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds the share text, for example title "Dawn", album "Calls" and artist "Finch" give "Dawn
	 * (Calls, Finch)", followed by a space and the URL when the item has one. Without a title only
	 * the URL is used. The result is wrapped in the listening_to string, and is empty without either.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// More examples: album "Calls" with year "1999" gives "Dawn (Calls, 1999)", year alone
		// gives "Dawn (1999)", and a title with no other fields gives just "Dawn".
		String result = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					result = title + " (";
					if (hasAlbum)
					{
						result += album;
						if (hasArtist)
							result += ", " + artist;
						if (hasYear)
							result += ", " + year;
					}
					else if (hasArtist)
					{
						result += artist;
						if (hasYear)
							result += ", " + year;
					}
					else if (hasYear)
						result += year;
					result += ")";
				}
				else
					result = title;
				// The URL is appended only for shareable items; without a title, the URL is used
				// even when the item is not shareable.
				boolean hasUrl = item.isShareable();
				if (hasUrl)
				{
					if (result.length() > 0)
						result += " ";
					result += item.url;
				}
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
					result = item.url;
			}
		}
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		// Constructor
		public SetRingtoneReceiver()
		{
			super();
		}

		// BroadcastReceiver event handler
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.sellarex.KicauBurungLengkap.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. A loaded or expanded list replaces the local one,
	 * takes the saved modes, and then goes to the service, the adapter and the icons. A load that
	 * found nothing starts an expansion, and an ERROR with status ERROR_EXPANDING hides the
	 * refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		// BroadcastReceiver event handler
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.sellarex.KicauBurungLengkap.Audio198797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the local list is replaced: the service is updated directly only
				// when it exists and holds either no playlist or one matching the old local list.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
					updateService = false;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio198797_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back right away. The expanded case skips this,
					// because expandPlaylist already asked the manager to save after expanding.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updatePlayerUi();
					// A service already paused on this list gets the blinking time, as in
					// onServiceConnected.
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.sellarex.KicauBurungLengkap.Audio198797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.sellarex.KicauBurungLengkap.Audio198797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
					updateService = false;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio198797_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.sellarex.KicauBurungLengkap.Audio198797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.sellarex.KicauBurungLengkap.Audio198797.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// PlaylistState.valueOf throws for an unknown status name.
					if (PlaylistState.valueOf(status) == PlaylistState.ERROR_EXPANDING)
						hideRefreshAction();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		// Constructor
		public AudioCacheServiceReceiver()
		{
			super();
		}

		// BroadcastReceiver event handler
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast while the service holds another playlist, so this player bar
	 * reflects only its own list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// Constructor
		public AudioServiceReceiver()
		{
			super();
		}

		// BroadcastReceiver event handler
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.sellarex.KicauBurungLengkap.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.STATE");
				int audioPlayerType = intent.getIntExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				// Stopped resets the bar and the time and blanks the title unless it already reads
				// no_track. Preparing shows the now-playing text and the pause button, Playing
				// refreshes the whole bar, and Paused shows play and starts the blink. Every state
				// then redraws the rows.
				case Stopped:
					// Playback stopped
					if (seekBar == null)
						seekBar = findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Preparing:
					// Preparing the track
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Playing:
					// Playing
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				case Paused:
					// Playback paused
					updatePlayPauseButtons(false);
					if (blinkTimer != null)
						blinkTimer.start();
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					// Update the views for the current track
					adapter.notifyDataSetChanged();
			}
			else if ("com.sellarex.KicauBurungLengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				// The bar is not looked up here, so a position that arrives before updatePlayerUi
				// has found the bar is dropped.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.sellarex.KicauBurungLengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.sellarex.KicauBurungLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// An empty text shows no_track. While the service is stopped and a real title
					// is showing, the new text is blanked instead, which matches the Stopped
					// handling above.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				else
					nowPlayingText = getString(R.string.no_track);
				setTrackTitle(nowPlayingText);
			}
			else if ("com.sellarex.KicauBurungLengkap.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.sellarex.KicauBurungLengkap.broadcast.ERROR".equals(action))
			{
				// A null message leaves the title unchanged.
				String stringExtra = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.ERROR_MESSAGE");
				if (stringExtra != null)
					setTrackTitle(stringExtra);
			}
		}
	}

	/**
	 * Reconciles the cache's per-URL records with the files on disk and with the playback service,
	 * off the main thread. It reads the activity's fields directly, so activity must be set before
	 * execute. It returns true when any record changed, and onPostExecute then redraws the rows.
	 * onStop cancels it, and each loop stops at the next item once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection right after construction.
		 */
		Audio198797 activity;

		/**
		 * Synchronizes the cache item states with the playlist and the audio service.
		 */
		@Override protected final Object doInBackground(Object[] params)
		{
			boolean result = false;
			// Without both a playlist and a bound cache nothing is checked, and the result stays
			// false.
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Queued downloads are resumed only while a network is connected.
				boolean connected = NetworkState.isConnected();
				if (activity.audioService != null)
				{
					// fromIntent is the service's current item when the service holds this list,
					// and the empty item otherwise.
					boolean fromService = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem fromIntent = fromService ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean current = item.matches(fromIntent);
							if (activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A record flagged as cached loses the flag when its file is gone.
								// A record in DOWNLOADED state without the flag is flagged if its
								// file exists, or reset to NONE if it does not; either way the
								// rows need a redraw.
								if (cacheItem.cached)
								{
									// Unflag the item if its file is gone
									boolean fileExists = activity.fileExists(cacheItem.fileName);
									if (!fileExists)
									{
										activity.cacheService.setItemFlag(url, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = activity.fileExists(cacheItem.fileName);
									if (fileExists)
									{
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState cacheItemState = cacheItem.state;
								// Queued remote, non-live items are queued again. Items still
								// marked PLAYING or STREAMING that are not the service's current
								// item become STOPPED, which clears states left over from earlier
								// playback.
								if (connected && cacheItemState == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.source.isLive())
										activity.cacheService.queueDownload(item.url);
								}
								else if (cacheItemState == CacheItem.CacheState.PLAYING ||
										cacheItemState == CacheItem.CacheState.STREAMING)
								{
									if (!fromService || !current)
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing,
							// and PAUSED while paused.
							if (fromService && current)
							{
								if (activity.audioService.isPlaying())
								{
									CacheItem.CacheState state =
										activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.cacheService.setItemStatus(url, state);
									result = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// No audio service - only sync the cache states
					int count = activity.playlist.size();
					// Without a service only the file checks run, and playback states are left as
					// they are.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							if (activity.cacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached)
								{
									// Unflag the item if its file is gone
									boolean fileExists = activity.fileExists(cacheItem.fileName);
									if (!fileExists)
									{
										activity.cacheService.setItemFlag(url, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = activity.fileExists(cacheItem.fileName);
									if (fileExists)
									{
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}
			// Returned as a Boolean so onPostExecute can tell whether any state changed.
			return Boolean.valueOf(result);
		}

		@Override protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread. It is skipped after cancellation, so a stopped activity is not
		 * redrawn.
		 */
		@Override protected final void onPostExecute(Object result)
		{
			Boolean val = (Boolean) result;
			if (!isCancelled() && val && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
