/*
 * Runs a screen that lists an audio playlist, offers transport controls, and binds to AudioService
 * for playback and to AudioCacheService for downloaded files. A playlist is either built at once
 * from resource arrays or loaded and expanded by the Audio198798_PlaylistManager service, whose
 * answers come back as local broadcasts to PlaylistManagerReceiver. Playback changes flow back
 * through AudioServiceReceiver broadcasts and a once-a-second seek bar poll, and CacheSyncTask
 * brings each row's cache record in line with files on disk and with what the player is doing.
 * Service bindings and receivers are set up in onStart and released in onStop, so every field that
 * depends on them may be null outside that window. Context menu entries set ringtones after
 * permission checks, share text, fetch track info through managed dialogs 2 and 3, and drive cache
 * downloads.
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
 * The activity is its own click, row-click and row-context-menu listener; refreshList passes this
 * three times to PlaylistAdapter, and onCreate attaches it to every transport button, so onClick
 * and onItemClick receive all of those events.
 */
public class Audio198798 extends AndromoActivity
		implements PlaylistAdapter.ItemClickListener, View.OnClickListener,
		PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Static, so one helper serves every instance; it is read only by isParentReachable with the
	 * "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Holds -1 until onCreate resolves it from AppDefaults; the resolved id feeds the station-name
	 * fallback in both share paths.
	 */
	int stationId = -1;

	private static boolean isFirstLaunch = true;
	/**
	 * Describes a pending set-sound request while permission prompts are open: type 1 is ringtone,
	 * 2 notification and 3 alarm, matching the switches in setSoundWithPermission and
	 * onRequestPermissionsResult. Both fields go back to -1 after every outcome, and -1 means
	 * nothing is pending.
	 */
	private int permissionType = -1;
	private int permissionItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Made once by showToast and then reused, so quick shuffle or repeat taps replace the shown
	 * text instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Mirrors the last text given to setTrackTitle; it is saved across recreation and compared
	 * with the no_track string to decide whether a new now-playing text may overwrite it.
	 */
	private String statusText;
	private int toolbarColor; // set by onToolbarSwatchReady()
	/**
	 * Replaced by applyThemeColors, which runs from onCreate and from onToolbarSwatchReady;
	 * accentTintColor starts from the same value and is later derived from it.
	 */
	private int accentColor = 0xdfffffff; // default accent color
	private int accentTintColor = 0xdfffffff;
	/**
	 * True when the track resources must be expanded by the playlist manager; then the playlist is
	 * loaded, expanded and saved through that service in onCreate, onRestart and onStop instead of
	 * being built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate; when true, whichever of refreshList or onServiceConnected first has
	 * both playlist and service plays row 0.
	 */
	private boolean startAtFirstTrack;
	/**
	 * Captured once in onCreate from the default display.
	 */
	private int displayRotation = -1;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown in the rows; it is null until built or loaded, and can be replaced by the
	 * service's own instance in onServiceConnected or by the manager's result in
	 * PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	private CacheConnection cacheObserver;

	private MenuItem refreshItem;
	/**
	 * startProgressWhenReady remembers a refresh-spinner request made before the options menu
	 * exists, and onCreateOptionsMenu replays it; needRefreshAction decides whether the refresh
	 * menu item is kept at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private AudioService audioService;
	/**
	 * serviceBound turns true only when the connection arrives, while bindRequested turns true as
	 * soon as bindService is called. onStart checks both so it doesn't bind twice, and onStop
	 * unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * One sync pass per cache connection; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * All four start enabled and gate both which context menu entries are added and whether their
	 * selections are acted on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * cacheBound tracks the AudioCacheService binding, and cacheService is the instance taken from
	 * its binder; both are set in cacheConnection.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	// Cache synchronization
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground reads the playlist, both
		 * services and cachedFileExists through this reference.
		 */
		Audio198798 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean  needUpdate = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// Network state is read once per pass, not once per row.
				boolean isNetConnected = NetworkState.isConnected();

				if (activity.audioService != null) {
					// isPlaying here means the service holds this same playlist, not that audio is
					// sounding; when it doesn't, playingItem is an empty item, so sameItem is
					// false for every row.
					boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem playingItem = (isPlaying ?
							activity.audioService.getCurrentItem() : AudioItem.empty());

					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						// Checked on each row so onStop's cancel(true) ends the walk early; a
						// cancelled task's result is not applied.
						if (isCancelled())
							return needUpdate;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String fromUriString = item.url;
						boolean sameItem = (item.matches(playingItem));

						if (activity.cacheService.containsItem(fromUriString)) {
							CacheItem cacheItem = activity.cacheService.getItem(fromUriString);

							// Pinned entries stay pinned only while the cached file still exists.
							// Otherwise they are unpinned.
							if (cacheItem.cached) {
								if (!activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(fromUriString, false);
									needUpdate = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED record that is not yet flagged is promoted to
								// cached when its file exists, or reset to NONE when it doesn't;
								// either way the row's look changes, so needUpdate is set.
								if (activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(fromUriString, true);
								} else {
									activity.cacheService.setItemStatus(fromUriString, CacheItem.CacheState.NONE);
								}
								needUpdate = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// QUEUED rows are handed back to the download queue only while the
							// network is up, and only for remote items that aren't live streams.
							if (isNetConnected && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.source.isLive())
									activity.cacheService.queueDownload(item.url);
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isPlaying || !sameItem)
									) {
								// A PLAYING or STREAMING mark on a row the player is not on is
								// stale, so it is turned into STOPPED.
								activity.cacheService.setItemStatus(fromUriString, CacheItem.CacheState.STOPPED);
								needUpdate = true;
							}

						}

						// The rest of the loop body only touches the one row the service is
						// currently on.
						if (!isPlaying || !sameItem)
							continue;

						// The service's live state is written onto that row: STREAMING or PLAYING
						// depending on isStreaming, PAUSED when paused, and any other state leaves
						// the record as it is.
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setItemStatus(fromUriString, CacheItem.CacheState.STREAMING);
							} else {
								activity.cacheService.setItemStatus(fromUriString, CacheItem.CacheState.PLAYING);
							}
							needUpdate = true;
						} else if (activity.audioService.isPaused()) {
							activity.cacheService.setItemStatus(fromUriString, CacheItem.CacheState.PAUSED);
							needUpdate = true;
						}
					}
				} else {
					// With no player bound, only the file-and-flag repair runs; no playback states
					// are written.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled())
							return needUpdate;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String fromUriString = item.url;

						if (activity.cacheService.containsItem(fromUriString)) {
							CacheItem cacheItem = activity.cacheService.getItem(fromUriString);

							if (cacheItem.cached) {
								if (!activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(fromUriString, false);
									needUpdate = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(fromUriString, true);
								} else {
									activity.cacheService.setItemStatus(fromUriString, CacheItem.CacheState.NONE);
								}
								needUpdate = true;
							}

						}
					}
				}

			}

			return needUpdate;
		}

		/**
		 * Runs on the main thread after a finished pass and redraws the whole list only when the
		 * pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean needUpdate = (Boolean) result;
			if (!isCancelled() && needUpdate) {
				if (activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	} // end of cache synchronization task

	/**
	 * False for a null or empty name or when no cache service is bound; otherwise it checks the
	 * path the cache service maps the name to.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Loader callback that may run off the main thread, so all dialog work is posted to
	 * mainHandler. infoTask and pendingItem are cleared first, so a recreation after this point
	 * doesn't restart the fetch, because onSaveInstanceState only saves a non-null pendingItem.
	 */
	void onTrackInfoReady(final AudioItem item, final TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards the cached progress dialog instead of just hiding it,
					// so the next showDialog(3) builds a fresh one; the scroll reset makes new
					// info open at the top.
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadUrl(item.url);
				}
			});
		}
	}

	/**
	 * Builds the dialog text from the item and any stream metadata. Example: title "A" with stream
	 * title "B" gives "A", two line separators, then "B"; the stats text stacks online state,
	 * current and unique listeners, peak, max and bitrate on separate lines. Artist, album and
	 * year are always emptied, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String infoLabel;
		final String lineSep = System.getProperty("line.separator");

		// The empty check compares references with the shared empty instance, so only that exact
		// object or null skips the stats.
		if (metadata == null || metadata == TrackMetadata.empty()) {
			trackInfoTitle = item.title;
			infoLabel = "";
		} else {
			if (metadata.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + lineSep + lineSep + metadata.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}

			infoLabel = "";

			String status = getString(metadata.online != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline);
			infoLabel += status;

			infoLabel += lineSep +
					getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);

			infoLabel += lineSep +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners);

			infoLabel += lineSep +
					getString(R.string.metadata_max_listeners, metadata.maxListeners);

			String bitrateString = getString(R.string.metadata_bitrate, metadata.bitrate);
			infoLabel += lineSep + bitrateString;
		}

		trackInfoShoutcast = infoLabel;
		// With no metadata trackInfoShoutcast stays empty, and onPrepareDialog hides that whole
		// section.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Fetching track info
	AudioItem pendingItem;
	/**
	 * showingTrackInfo is true while dialog 2 is open and cleared by its OK button or cancel;
	 * these fields keep the dialog's text so onSaveInstanceState and onCreate can carry it across
	 * recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	private View trackInfoView;
	/**
	 * The running info loader, kept so cancelling dialog 3 or onDestroy can stop it. pendingItem,
	 * declared above, is the row whose info is being fetched; it is saved as "GettingTrackInfo",
	 * and onPrepareDialog for dialog 3 reads it to start the fetch.
	 */
	TrackInfoLoader infoTask;

	private boolean retainingInstance;
	private int pendingAutoPlayTrack = -1;

	/**
	 * Holds the uri of the last live stream whose info fetch came back empty. isNotLastBadUrl skips
	 * the network for that uri afterwards. The field is written from a loader callback and read in
	 * onPrepareDialog.
	 */
	volatile String lastBadUrl;

	/**
	 * Records the request, then needs storage write permission before acting. Missing permission
	 * with a rationale shows a confirm dialog whose OK requests it; missing without a rationale
	 * requests it at once; either way the request code equals the type so
	 * onRequestPermissionsResult can map it back. With permission granted the sound is set now and
	 * the record cleared.
	 */
	private void setSoundWithPermission(final int type, int pos) {
		permissionType = type;
		permissionItemIndex = pos;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio198798.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionType = -1;
										permissionItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionType = -1;
								permissionItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Example: type 2 maps to RingtoneManager.TYPE_NOTIFICATION; any value other than 1 to
			// 3 does nothing.
			switch (type) {
				case 1: setAsSound(pos, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsSound(pos, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}

			permissionType = -1;
			permissionItemIndex = -1;
		}
	}

	/**
	 * Named preference file holding the shuffle and repeat modes; the list scroll position goes to
	 * the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.sellarex.KicauBurungLengkap.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * icon, persists the name under PLAYLIST_MODE (read first by getShuffleMode), then shows the
	 * toast when text is given. A null or empty toastText, as the options menu passes, skips the
	 * toast.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode whichMode, String toastText) {
		Playlist servicePlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = whichMode;
			if (whichMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = whichMode;
			// The service list is shuffled only when there is no local list or hasSameOrder says
			// it doesn't already share the local order, so a list shared by both is not reshuffled
			// after the local shuffle above.
			if (whichMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(whichMode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", whichMode.name());
				// commit writes synchronously, so the next getShuffleMode call sees the new value.
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Same shape as setPlaylistMode for the repeat mode: service, local list, icon, the
	 * REPEAT_MODE preference, then the optional toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode whichMode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(whichMode);

		if (playlist != null)
			playlist.repeatMode = whichMode;

		updateRepeatIcon(whichMode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", whichMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The saved preference wins; the playlist, the service and SEQUENTIAL are only consulted when
	 * getSavedShuffleMode returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// FIRST try to access preferences for saved shuffle/repeat
		Playlist.ShuffleMode playlistMode = getSavedShuffleMode();

		if (playlistMode == null) {
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Returns null only when getPrefs does; a missing key yields "SEQUENTIAL" and so SEQUENTIAL,
	 * not null. valueOf throws when the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences settings = getPrefs();
		return (settings != null ?
				Playlist.ShuffleMode.valueOf(settings.getString(
						"PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name()
				)) : null);
	}

	/**
	 * Mirrors getShuffleMode: a missing REPEAT_MODE key reads as "OFF", so the fallbacks apply
	 * only when the preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences settings = getPrefs();
		return (settings != null ?
				Playlist.RepeatMode.valueOf(settings.getString(
						"REPEAT_MODE",
						Playlist.RepeatMode.OFF.name()
				)) : null);
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			int listIndex = state.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager == null)
			return;
		// NO_POSITION means no row is fully visible, for example an empty list, and is stored as 0
		// so restoreListPosition always gets a valid row.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;

		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					// The playlist's playback state and cursor are stored beside the scroll row in
					// the same write.
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when a service is bound and its playlist matches this screen's; transport buttons,
	 * the seek bar and AudioServiceReceiver all use it to ignore another screen's playback.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist()));
	}

	// wrapper method for the new Settings.canWrite()
	private boolean canWriteSettings() {
		// Before Android M, writing system settings needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else
			return true;
	}

	private boolean hasTelephony() {
		TelephonyManager mTelephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no TelephonyManager counts as having telephony; only PHONE_TYPE_NONE
		// counts as none. The result decides whether the ringtone entry is offered and accepted.
		return (mTelephonyManager == null || mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * setAsSound refuses every sound type while external storage is not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return true;
		else
			return false;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; before that, the request is
	 * remembered and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			// handle any start-up delays
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON no older than the given age; the
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.sellarex.KicauBurungLengkap.Audio198798.PlaylistManager.action.LOAD",
				null,
				this,
				Audio198798_PlaylistManager.class);
		// The same file name is used by expandPlaylist, savePlaylist and the download flow's load
		// intent, so all of them share one saved playlist.
		intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", "Audio198798_playlist.json");
		intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(intent);
	}

	/**
	 * Publishes a bare playlist shell through the manager's static slot, then starts the EXPAND
	 * action with the track resource arrays; the manager fills the shell, saves it because of
	 * SAVE_AFTER_EXPANDING, and broadcasts PLAYLIST_EXPANDED. The spinner started here stops on
	 * that broadcast, on ERROR_EXPANDING, or in onStop.
	 */
	private void expandPlaylist() {
		Intent cmdIntent = new Intent(
				"com.sellarex.KicauBurungLengkap.Audio198798.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio198798_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio198798/playlist_7";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		// The shell must be in the static slot before startService, since the manager works on
		// whatever that slot holds.
		Audio198798_PlaylistManager.setCurrentPlaylist(builder.build());

		cmdIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio198798_track_files);
		cmdIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio198798_track_titles);
		cmdIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio198798_track_descriptions);
		cmdIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio198798_track_types);
		cmdIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", "Audio198798_playlist.json");
		cmdIntent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(cmdIntent);

		startRefreshAnimation();
	}

	/**
	 * Hands the current playlist to the manager through the same static slot, then asks it to
	 * write the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.sellarex.KicauBurungLengkap.Audio198798.PlaylistManager.action.SAVE",
				null,
				this,
				Audio198798_PlaylistManager.class);
		intent.putExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME", "Audio198798_playlist.json");
		Audio198798_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Routes transport buttons. Play gives the service this playlist and starts at the local
	 * cursor; pause and stop just forward to the service. Prev and next go to the service only
	 * when it is on this list; otherwise only the local cursor moves and the rows redraw, so the
	 * next play starts from there.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;

					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
					);
					// Example: cursor at row 4 sends TRACK_INDEX 4; with no playlist row 0 is
					// sent.
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
				break;

			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
							audioService.getPrevAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				} else {
					// trackList is dereferenced without a check here; onCreate guarantees it once
					// the layout holds the recycler.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Any mode other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;

			case R.id.indicator_repeat:
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
				// mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio198798_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * An opaque white swatch is treated as no swatch and leaves the controls background alone; the
	 * text color goes to applyThemeColors, where white in turn falls back to the toolbar theme
	 * color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != 0xffffffff) {
			toolbarColor = swatchColor;
			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(swatchTextColor);
	}

	/**
	 * Builds the screen, then picks how the playlist arrives. When the manager is idle, an
	 * expandable list is loaded asynchronously, while a fixed one is built from resources and
	 * shown at once. When the manager is busy, only the flags are recomputed on a fresh start and
	 * the spinner shown if it is expanding. Any state restored from the bundle is applied before
	 * that choice.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio198798_activity_title);

		// setInflatedId(NO_ID) lets the inflated layout keep the id declared in music_controls,
		// which onToolbarSwatchReady later looks up as a LinearLayout.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate(); // this call removes the stub
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);

		ImageButton repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		// Create list
		trackList = findViewById(R.id.recycler);
		// trackList is used without null checks in many handlers, so the layout must contain the
		// recycler.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Resolved only when still unset.
		if (stationId == -1)
			stationId = AppDefaults.getStationId(this);

		boolean gettingInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The bundle keys must match onSaveInstanceState exactly; a missing key reads as null,
			// false or 0.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingInfo = (pendingItem != null);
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play; any row number is consumed once by onServiceConnected or
			// refreshList.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		startAtFirstTrack = false;

		if (!Audio198798_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio198798_track_types, R.array.Audio198798_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Zero when a track-info fetch or dialog is being restored, otherwise 24 * 60 * 60
				// * 1000 = 86,400,000 ms; the value is passed through to the manager.
				long maxAgeMillis = (gettingInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
				loadPlaylist(maxAgeMillis);
			} else {
				// A fixed list is built directly from the four resource arrays, with modes from
				// the saved preferences, and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio198798/playlist_7";
				builder = builder.withResources(this, R.array.Audio198798_track_files, R.array.Audio198798_track_titles, R.array.Audio198798_track_descriptions, R.array.Audio198798_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes these flags; a restored instance already read them
			// from the bundle above.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio198798_track_types, R.array.Audio198798_track_files);
			}

			if (Audio198798_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			this.displayRotation = display.getRotation();

		// White is the sentinel that makes applyThemeColors take the toolbar theme's primary
		// color.
		applyThemeColors(0xffffffff);
	}

	/**
	 * Builds the two managed dialogs. The info view for dialog 2 is inflated once and kept in
	 * trackInfoView for onPrepareDialog and for saving its scroll position; dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the loader.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: // track info
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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

			case 3: // getting track info
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The cancel handler acts only while a loader is running; removing the
						// dialog lets the next showDialog(3) build it anew.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							Audio198798.this.removeDialog(3);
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

	/**
	 * Runs on every showDialog and when managed dialogs are restored. For dialog 2 it fills each
	 * section and hides those whose text is null or empty. For dialog 3 it starts the right loader
	 * for pendingItem: StreamInfoTask for live streams, AssetInfoTask for bundled files, or
	 * StreamMetadataTask for anything else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Nothing is filled once the dialog has been dismissed or before its view was
			// inflated.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView titleText = trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Restore the saved scroll position
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after layout has measured the text;
						// trackInfoScrollY is 0 for fresh info and the saved offset after
						// recreation.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		} else if (id == 3) {
			final AudioItem item = this.pendingItem;
			// With no item to fetch, the error runnable is posted instead.
			if (item == null) {
				if (mainHandler != null) {
					mainHandler.post(new Audio198798ErrorRunnable(this));
				}
				return;
			}

			// Live streams are fetched through a partial download, unless this uri already came
			// back empty once. An empty result records the uri in lastBadUrl, so later requests
			// skip the network and show empty info at once.
			if (item.source.isLive()) {
				if (isNotLastBadUrl(item.url)) {
					this.pendingItem = item;
					StreamInfoTask task = new StreamInfoTask(new Audio198798TrackFetchListener(this, item));
					infoTask = task;
					task.execute(item.url);
					return;
				}
				mainHandler.post(new Audio198798ShowTrackInfoRunnable(this, item));
				return;
			}

			this.pendingItem = item;
			TrackInfoListener listener = new Audio198798TrackInfoListener(this, item);

			// Bundled assets are read from a file descriptor opened on the asset path.
			if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(listener);
				infoTask = task;
				try {
					String uri = item.url;
					// A dialog restored before the list is back reads the folder from the list's id.
					String folder = playlist != null ? playlist.folder : "Audio198798/playlist_7";
					// Example: folder "Audio198798/playlist_7" and uri "a.mp3" give
					// "Audio198798/playlist_7/a.mp3"; a null or empty folder leaves just the uri.
					String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
					task.execute(getAssets().openFd(path));
				} catch (IOException e) {
					e.printStackTrace();
					infoTask = null;
					this.pendingItem = null;
					if (mainHandler != null) {
						mainHandler.post(new Audio198798ShowTrackInfoRunnable(this, item));
					}
				}
				return;
			}

			StreamMetadataTask task = new StreamMetadataTask(listener);
			infoTask = task;
			task.execute(item.url);
		}
	}

	/**
	 * Shows exactly one of the two buttons: pause only when the flag is true and the service is on
	 * this list, play otherwise. The views are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingCurrentList = (isPlaying && isPlayingCurrentPlaylist());

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingCurrentList)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingCurrentList)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null url gives false, so no live fetch starts for it.
	 */
	private boolean isNotLastBadUrl(String url) {
		// Check if new url (different from last "bad" url)
		return (url != null && !url.equals(lastBadUrl));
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
	 * Handles the manager's answers. LOADED and EXPANDED both replace the playlist while keeping
	 * the user's saved modes, merge it into the service and redraw; LOADED also saves again and
	 * restores the paused blink, and EXPANDED always stops the spinner. NOT_LOADED starts an
	 * expansion, and an ERROR carrying ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.sellarex.KicauBurungLengkap.Audio198798.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old playlist before it is replaced: the service receives the
				// new list only if it had none or had a matching one.
				boolean updateService;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
						updateService = true;
					} else {
						updateService = false;
					}
				} else
					updateService = false;

				// Read before the swap, so the loaded list takes the saved modes rather than
				// whatever it was stored with.
				Playlist.RepeatMode previousRepeatMode = getRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

				// Replace existing playlist
				Playlist finalPlaylist = Audio198798_PlaylistManager.getCurrentPlaylist();
				if (finalPlaylist != null) {
					// Replace existing playlist object
					playlist = finalPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;

					// Synchronize updated playlist with audio service
					mergePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the final playlist
					savePlaylist();

					// updateService was computed before the swap, so audioService can't be null
					// here.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					// The seek bar and the paused blink are refreshed, because the rows may now
					// belong to the list the service is playing.
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			} else if ("com.sellarex.KicauBurungLengkap.Audio198798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// need to expand
				expandPlaylist();
			} else if ("com.sellarex.KicauBurungLengkap.Audio198798.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
						updateService = true;
					} else {
						updateService = false;
					}
				} else
					updateService = false;

				Playlist.RepeatMode previousRepeatMode = getRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

				Playlist finalPlaylist = Audio198798_PlaylistManager.getCurrentPlaylist();
				if (finalPlaylist != null) {
					// Replace existing playlist object
					playlist = finalPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;

					// Synchronize updated playlist with audio service
					mergePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				// Runs even when no playlist came back, so a failed expansion doesn't leave the
				// spinner running.
				stopRefreshAnimation();
			} else if ("com.sellarex.KicauBurungLengkap.Audio198798.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.sellarex.KicauBurungLengkap.Audio198798.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws when the status string isn't a PlaylistState name; an ERROR
				// without a status is ignored.
				String statusString = intent.getStringExtra("com.sellarex.KicauBurungLengkap.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistState status = PlaylistState
							.valueOf(statusString);
					switch (status) {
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
	 * On connect, takes the service from the binder, refreshes the controls and syncs playlists.
	 * An empty service receives this list; a matching one is adopted as the shared instance and
	 * given to the adapter; otherwise the service keeps its own list. A pending auto-play track
	 * then starts, or row 0 when startAtFirstTrack is set, and the mode icons are redrawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// refresh the buttons and all
			updateSeekBar();
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}

			// Synchronize playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no tracks receives this list with auto-resume off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoResume(false);
				} else if (playlist.matches(servicePlaylist)) {
					// Adopting the service's instance means later cursor and state changes are
					// seen by both sides.
					playlist = servicePlaylist;
					audioService.trackIndex = 0;
					audioService.setAutoResume(false);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
				}

				// The auto-play request is consumed once, and it also clears startAtFirstTrack so
				// row 0 does not play right after it.
				if (pendingAutoPlayTrack >= 0) {
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					startAtFirstTrack = false;
				} else if (startAtFirstTrack) {
					playTrackAt(0);
					startAtFirstTrack = false;
				}
			}

			// Synchronize playlist mode icons
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; the audioService reference itself stays until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache at the shared file, folds in the records of this screen's own
	 * cache file, then starts a sync pass so the rows show current cache states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Set cache filenames
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio198798_cache.dat");
			// The rows' cache states are brought in line once the cache is reachable.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio198798.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the player's broadcasts only while the service is on this list. Preparing resets
	 * the time to 0:00 and shows pause; Playing restarts polling through updateSeekBar; Paused
	 * starts the time blink; Stopped resets the controls. Position, now-playing text and error
	 * broadcasts update the seek bar or the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return; // not intended for this list
			}

			if ("com.sellarex.KicauBurungLengkap.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.STATE");
				intent.getIntExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateString);
				switch (state) {
					case Preparing:
						if (Audio198798.this.audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					// onStop drops seekBar, so the view is looked up again before being reset.
					case Stopped:
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// Clears the title on stop unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Each state change redraws the rows so the playing row's look follows the player.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.sellarex.KicauBurungLengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio198798.this.seekBar != null) {
					int position = intent.getIntExtra("com.sellarex.KicauBurungLengkap.extra.SEEK_POSITION", 0);
					Audio198798.this.seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.sellarex.KicauBurungLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. Example: text "Song" while stopped
				// and the title showing "Other" yields ""; while the title shows the no-track
				// text, "Song" is shown.
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}

				setTrackTitle(title);
			} else if ("com.sellarex.KicauBurungLengkap.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.sellarex.KicauBurungLengkap.broadcast.ERROR".equals(action)) {
				// Error text is shown in the title line; a broadcast without a message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reads the player type, binds both services when not already bound or pending, and registers
	 * the three local receivers once each; onStop releases exactly these. updateSeekBar runs at
	 * the end, so the controls reflect the current state even before the player connection
	 * arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// If the player is already running we need to bind to it.
		if (!serviceBound) {
			// The START action intent is used only to bind, with BIND_AUTO_CREATE creating the
			// service when needed.
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent(
						"com.sellarex.KicauBurungLengkap.audio.action.START",
						null,
						this,
						AudioService.class);
				intent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sellarex.KicauBurungLengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver,
						filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.sellarex.KicauBurungLengkap.Audio198798.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sellarex.KicauBurungLengkap.Audio198798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sellarex.KicauBurungLengkap.Audio198798.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sellarex.KicauBurungLengkap.Audio198798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sellarex.KicauBurungLengkap.Audio198798.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver,
						filter);
		}

		updateSeekBar();
	}

	/**
	 * Polls the service once a second while it plays: it writes the position into the seek bar and
	 * time text and reposts itself on the seek bar. The loop ends when the service or seek bar is
	 * gone or playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// if we are disconnected, no need to continue
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Repeat continuously while playing
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Re-finds the seek bar each call. When the service is on this list it sets max to the
	 * duration, writes position and total times, starts polling while playing and attaches a seek
	 * listener; otherwise it disables the bar, zeroes both times, shows the no-track title and
	 * redraws the rows.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				// Enable the seek bar
				seekBar.setEnabled(true);
				// Without a loaded track the bar stays enabled but at 0.
				if (audioService.hasTrack()) {
					// Set maximum
					seekBar.setMax(audioService.getDuration());

					// Set task title
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					// Update to current position
					String currentTimeText = "";
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentTimeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}

					setCurrentTimeText(currentTimeText);

					String totalTimeText = "";
					position = audioService.getDuration();
					if (position != -1) {
						totalTimeText = TimeFormatter.format(position);
					} else {
						totalTimeText = "0:00";
					}

					setTotalTimeText(totalTimeText);

					// If we are playing, update the progress every second
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service is still on this list; the time
				// text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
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
			} else {
				// Otherwise disable the seek bar and set the current time text to zero
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Keeps statusText in step with the view; titleView is looked up again whenever it was reset
	 * to null.
	 */
	private void setTrackTitle(String status) {
		statusText = status;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(status);
	}

	private void setCurrentTimeText(String title) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(title);
	}

	private void setTotalTimeText(String title) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(title);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync pass, unbinds both services, unregisters the receivers and drops view references;
	 * onStart rebuilds all of this.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio198798_PlaylistManager
				.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested counts too, because a bind that was issued but not yet connected must
		// still be unbound.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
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

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels any info loader, clears the pending item and the service reference, and stops the
	 * time blink before the superclass runs.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * For expandable lists, reads the manager's stored status: EXPANDED triggers a fresh
	 * expansion, and SAVED a load of a file at most 86,400,000 ms (24 hours) old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			// Check playlist manager status
			PlaylistState status = Audio198798_PlaylistManager
					.readStatus(this);

			if (status == PlaylistState.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistState.SAVED) {
				// need to load with maximum 24 hours
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * The scroll row is saved on every pause, so restoreListPosition finds it after any stop or
	 * recreation.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Picks the accent color: white means take the toolbar theme's primary color when that theme
	 * resolves, anything else is used as given. Play, pause, prev, next and the time and title
	 * texts get the accent; shuffle and repeat get the theme's secondary tint, which
	 * updateShuffleIcon and updateRepeatIcon use as the off color. Example: a black swatch text
	 * makes accentColor black.
	 */
	private void applyThemeColors(int menuColor) {
		if (menuColor == 0xffffffff) {
			int menuThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (menuThemeResId != 0) {
				int menuColor1 = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this,
						menuThemeResId));
				menuColor = menuColor1;
				accentColor = menuColor;
			}
		} else {
			accentColor = menuColor;
		}

		accentTintColor = accentColor;

		// Without a resolvable toolbar theme, the tint stays equal to the accent.
		int menuThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (menuThemeResId != 0) {
			int menuTint = ThemeUtils.getSecondaryColor(
					ThemeUtils.obtainTheme(this, menuThemeResId), accentColor);
			accentTintColor = menuTint;
		}

		ImageView colorView = findViewById(R.id.play);
		if (colorView != null)
			colorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		colorView = findViewById(R.id.pause);
		if (colorView != null)
			colorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);

		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);

		colorView = findViewById(R.id.prev);
		if (colorView != null)
			colorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		colorView = findViewById(R.id.next);
		if (colorView != null)
			colorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		colorView = findViewById(R.id.indicator_shuffle);
		if (colorView != null)
			colorView.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);

		colorView = findViewById(R.id.indicator_repeat);
		if (colorView != null)
			colorView.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);

		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	/**
	 * pendingItem is stored only while a fetch is running, and the dialog's live scroll offset
	 * only while it is showing; everything else is saved unconditionally for onCreate to read
	 * back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Sets a flag that onPause clears again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Negative positions, such as a row no longer bound to the adapter, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local cursor, then asks the service to play that row, looking the item up through
	 * the adapter. Nothing is sent without an item or a service. When not yet bound, the same play
	 * intent is used to bind and onServiceConnected refreshes the display; otherwise updateSeekBar
	 * does it now.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// If playing and track changed, send play request to service
		RecyclerView.Adapter adapter = trackList.getAdapter();
		AudioItem item = (adapter != null ? ((PlaylistAdapter) adapter).getItem(position) : null);
		if (item == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.trackIndex = 0;
		audioService.setAutoResume(false);

		Intent chooseTrackIntent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass()
		);
		chooseTrackIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX", position);
		startService(chooseTrackIntent);
		// Resetting titleView makes the next title update look the view up again.
		titleView = null;

		// If not already bound
		if (!serviceBound) {
			bindRequested = true;
			bindService(chooseTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			// service is running, just update the display.
			updateSeekBar();
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each entry's item id is the row position and its group id the action, which
	 * onContextItemSelected decodes. The track-info entry needs a real item, and the ringtone
	 * entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Decodes the row from the item id and the action from the group id. Sound entries go through
	 * the write-settings and storage permission chain; share builds a text intent; group 6 opens
	 * the info dialog; groups 11 to 19 drive playback and the cache service. Handled groups return
	 * true even when a guard stops them early.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent startIntent, requestIntent;

		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					// Without the write-settings grant, the settings screen comes first and
					// onActivityResult (code 50) resumes with the same type and row.
					if (canWriteSettings())
						setSoundWithPermission(1, position);
					else
						requestWriteSettings(1, position);
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(2, position);
					else
						requestWriteSettings(2, position);
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(3, position);
					else
						requestWriteSettings(3, position);
				}
				break;

			case 4:
				if (shareMenuEnabled) {
					startIntent = null;
					AudioItem item;

					if (playlist != null) {
						item = playlist.getItem(position);
						if (item != null) {
							// An item that describes to an empty string falls back to the station
							// name.
							String text = describeItem(item);
							if (text.length() == 0)
								text = getString(R.string.listening_to,
										AppDefaults.getStationName(this, stationId));
							startIntent = new Intent(Intent.ACTION_SEND);
							startIntent.setType("text/plain");
							startIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (startIntent != null)
						startActivity(startIntent);
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// showDialog(3) leads to onPrepareDialog, which starts the fetch for this
						// item.
						pendingItem = item;
						showDialog(3);
					}
				}
				break;

			case 11:
				// Download Now menu
			{
				// Download-now nests two PendingIntents: a playlist-load intent inside a play
				// intent that the cache service fires when the file is ready. Each gets its own
				// IdGenerator request code so the two don't overwrite each other. Local playlists
				// and live streams are skipped.
				if (playlist == null)
					break;

				// Find the corresponding audio item
				AudioItem item = playlist.getItem(position);
				if (item == null || !item.isRemote() || item.source.isLive())
					break;

				// Now let's create service intents
				int requestCode = IdGenerator.next();
				Playlist servicePlaylist = playlist;
				String title = item.title;

				PendingIntent finishedIntent;

				startIntent = new Intent(
						"com.sellarex.KicauBurungLengkap.audio.action.PLAY",
						null,
						this,
						AudioService.class
				);
				startIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX", position);
				startIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0);
				if (servicePlaylist != null)
					startIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_ID", servicePlaylist.id);
				startIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio198798_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
					startIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.TITLE", title);

				// Add playlist-loading Intent
				requestIntent = Audio198798_PlaylistManager.createLoadIntent(this, "Audio198798_playlist.json");
				finishedIntent = PendingIntent.getService(
						this, IdGenerator.next(), requestIntent, 0);
				startIntent.putExtra(
						"com.sellarex.KicauBurungLengkap.extra.PLAYLIST_LOAD_INTENT", finishedIntent);

				finishedIntent = PendingIntent.getService(
						this, requestCode, startIntent, 0);

				// Start downloading
				if (finishedIntent != null) {
					// A bound cache service is called directly; otherwise an explicit DOWNLOAD
					// intent with AUTOPLAY carries the same play intent.
					if (cacheService != null) {
						cacheService.download(item.url, false, true, finishedIntent);
					} else {
						Intent intent = new Intent("com.sellarex.KicauBurungLengkap.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", item.url);
						intent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", true);
						intent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY_INTENT", finishedIntent);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
				}
			}
			break;

			case 12:
				// Download Queued menu
			{
				if (playlist == null)
					break;

				// Find the corresponding audio item
				AudioItem item = playlist.getItem(position);
				// Queueing follows the same remote and not-live rule, but with AUTOPLAY false when
				// sent by intent.
				if (item == null || !item.isRemote() || item.source.isLive())
					break;

				// Queue for Download menu
				if (cacheService == null) {
					Intent intent = new Intent("com.sellarex.KicauBurungLengkap.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", item.url);
					intent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", false);

					startService(intent);
				} else {
					cacheService.queueDownload(item.url);
				}
			}
			break;

			case 13:
				// Cancel Download menu
			{
				// Cancelling needs a bound cache service; there is no intent fallback here.
				if (playlist == null || cacheService == null)
					break;

				// Find the corresponding audio item
				AudioItem item = playlist.getItem(position);
				if (item == null)
					break;

				cacheService.cancelDownload(item.url);
			}
			break;

			case 14:
				// Play menu
			case 15:
				// Play Now menu
			{
				// Play and Play Now both start the row through playTrackAt.
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case 16:
				// Pause menu
			{
				// Pause and stop act only when the service is on this list and the row is
				// playable.
				if (audioService == null || playlist == null ||
						!playlist.matches(audioService.getPlaylist()) ||
						!playlist.isPlayable(position))
					break;

				audioService.trackIndex = 0;
				audioService.setAutoResume(false);
				startIntent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(startIntent);
			}
			break;

			case 17:
				// Stop menu
			{
				if (audioService == null || playlist == null ||
						!playlist.matches(audioService.getPlaylist()) ||
						!playlist.isPlayable(position))
					break;

				audioService.trackIndex = 0;
				audioService.setAutoResume(false);
				startIntent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
				);
				startService(startIntent);
			}
			break;

			case 18:
				// Reset Track menu
			{
				// On the playing list the service seeks to 0 and the stored progress is cleared;
				// on another list only the stored progress is cleared. The rows redraw only when
				// something was reset.
				boolean updated = false;
				if (audioService == null || playlist == null)
					break;

				if (playlist.matches(audioService.getPlaylist()) &&
						playlist.isPlayable(position)) {
					audioService.trackIndex = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setItemProgress(playlist.getUri(position), 0);
					updated = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(position), 0);
					updated = true;
				}

				if (updated) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

			case 19:
				// Remove File menu
			{
				if (playlist == null)
					break;

				// Find the corresponding audio item
				AudioItem item = playlist.getItem(position);
				if (item == null)
					break;

				if (cacheService == null) {
					Intent intent = new Intent("com.sellarex.KicauBurungLengkap.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", item.url);

					startService(intent);
				} else {
					cacheService.deleteItem(item.url);
				}
			}
			break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Empty messages are skipped; otherwise the shared toast's text is replaced and shown.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0)
			return;

		// Reuse a single toast instance
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the request, then offers this package's system write-settings page under request code
	 * 50; declining or cancelling clears the request.
	 */
	private void requestWriteSettings(final int type, int sortOrder) {
		permissionType = type;
		permissionItemIndex = sortOrder;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.sellarex.KicauBurungLengkap"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionType = -1;
								permissionItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionType = -1;
						permissionItemIndex = -1;
					}
				});
	}

	/**
	 * After the settings page returns, a grant replays the stored request through
	 * setSoundWithPermission, which may still ask for storage permission; a refusal clears it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: // write settings request
				if (canWriteSettings()) {
					if (permissionType != -1 && permissionItemIndex != -1)
						setSoundWithPermission(permissionType, permissionItemIndex);
				} else {
					permissionType = -1;
					permissionItemIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the sound type and the row comes from permissionItemIndex; a denial sets
	 * nothing, and the stored request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionType = -1;
		permissionItemIndex = -1;
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid row, a non-live item and telephony
	 * for ringtones, with a toast for each failure; otherwise SetRingtoneService receives the
	 * item, the playlist folder and the type.
	 */
	private void setAsSound(int index, int type) {
		if (!isExternalStorageMounted())
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		else {
			AudioItem item = null;

			if (playlist == null)
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			else {
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				if (item == null)
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				else {
					// Let the SetRingtoneService set the sound
					if (item.source.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
									Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.sellarex.KicauBurungLengkap.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				}
			}
		}
	}

	/**
	 * Builds share text from the item. Example: title "Song", artist "X", album "Y" gives "Song
	 * (X, Y)"; a shareable item then gets a space and its url. A row without a title uses its url
	 * alone, and any non-empty result is wrapped in the listening_to string, while an empty one
	 * stays "".
	 */
	private String describeItem(AudioItem item) {
		String result = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveArtist || haveAlbum || haveYear) {
					title += " (";

					if (haveArtist) {
						title += artist;
						if (haveAlbum)
							title += ", " + album;
						if (haveYear)
							title += ", " + year;
					} else if (haveAlbum) {
						title += album;
						if (haveYear)
							title += ", " + year;
					} else if (haveYear)
						title += year;

					title += ")";
				}

				if (item.isShareable()) {
					if (title.length() > 0)
						title += " ";

					title += item.url;
				}

				result = title;
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0)
					result = item.url;
			}
		}

		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Throws for any value other than the three RingtoneManager types; every caller in this class
	 * passes one of them.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the accent color; any other mode resets the
	 * drawable and uses the dimmer tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp
					));
					shuffle.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp
					));
					shuffle.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {
				case OFF:
					repeat.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp
							)
					);
					repeat.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp
							)
					);
					repeat.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				// One-track repeat is the only mode with its own drawable.
				case ONE_TRACK:
					repeat.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_one_black_24dp
							)
					);
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeat.setImageDrawable(
							getResources().getDrawable(
									R.drawable.ic_repeat_black_24dp
							)
					);
					repeat.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pins the share action or removes it, and keeps the refresh item only when a refresh action
	 * is needed, replaying a spinner request that arrived before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes, so the menu
	 * follows changes made with the buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.RepeatMode mode;
		int resId;

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu options = item.getSubMenu();
			if (options != null) {
				resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				item = options.findItem(resId);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu options = item.getSubMenu();
			if (options != null) {
				mode = getRepeatMode();
				resId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = options.findItem(resId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle entries leave done false, so their return value comes from the superclass; repeat
	 * entries act only with a playlist. Refresh saves the scroll row and re-expands. Share prefers
	 * the service's now-playing text and url, then the current row's description, then the station
	 * name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		Playlist.ShuffleMode mode;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				break;

			case R.id.shuffle_mode_on:
				mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					done = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					done = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					done = true;
				}
				break;

			case R.id.refresh:
				// Reload playlist
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				done = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass())
					);
				}
				done = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;

			case R.id.share:
				String sharedText = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						sharedText = getString(R.string.listening_to, title);

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isShareable()) {
						if (sharedText.length() > 0)
							sharedText += " ";

						sharedText += item2.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sharedText = describeItem(playlist.getCurrentItem());
				}

				if (sharedText.length() == 0)
					sharedText = (getString(R.string.listening_to, AppDefaults.getStationName(this, stationId)));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(shareIntent);
				done = true;
				break;

			default:
				break;
		}

		return done || super.onOptionsItemSelected(item);
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the new playlist, then scrolls back to
	 * the saved row. A pending auto-play or first-track request is consumed only when a service is
	 * bound, and plays only when the service is stopped or paused on another list; if it is busy,
	 * the request is dropped.
	 */
	private void refreshList() {
		if (trackList == null) {
			return;
		}

		RecyclerView.Adapter adapter = trackList.getAdapter();
		if (adapter == null) {
			trackList.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio198798));
		} else {
			adapter = trackList.getAdapter();
			if (adapter != null)
				((PlaylistAdapter) adapter).setPlaylist(playlist);
		}

		// scroll to saved position
		restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean playingCurrentList;
			if (pendingAutoPlayTrack >= 0) {
				Playlist namestring = audioService.getPlaylist();
				playingCurrentList = playlist.matches(namestring);

				if (audioService.isStopped()) {
					playTrackAt(pendingAutoPlayTrack);
				} else if (audioService.isPaused() && !playingCurrentList) {
					playTrackAt(
							pendingAutoPlayTrack
					);
				}

				pendingAutoPlayTrack = -1;
			} else if (startAtFirstTrack) {
				Playlist namestring = audioService.getPlaylist();
				playingCurrentList = playlist.matches(namestring);

				if (audioService.isStopped()) {
					playTrackAt(0);
				} else if (audioService.isPaused() && !playingCurrentList) {
					playTrackAt(0);
				}
			} else {
				// With neither request pending, the method returns before the startAtFirstTrack
				// reset below.
				return;
			}

			startAtFirstTrack = false;
		}
	}

	/**
	 * Brings a new playlist in line with what the service is playing, then makes it the service's
	 * list. When the service holds a different object that matches by content, its current track
	 * is carried over: its index is used if that row is its current item, otherwise the item is
	 * searched for by identity and then by url.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			Playlist.prepare();

			if (!servicePlaylist.sameAs(playlist)) {
				if (!servicePlaylist.matches(newPlaylist))
					return;

				// Set newPlaylist's index to servicePlaylist's index
				int itemIndex = servicePlaylist.getCurrentIndex();
				// Example: the service's index 3 doesn't hold its current item, the item is found
				// at 5 in the new list, and the new cursor becomes 5; if it is not found the index
				// is -1 and the cursor stays as it was.
				if (itemIndex == -1 || !AudioItem.areSame(
						servicePlaylist.getItem(itemIndex),
						audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						itemIndex = newPlaylist.indexOf(currentItem);
						if (itemIndex == -1)
							itemIndex = newPlaylist.indexOfUrl(currentItem.url);
					} else {
						itemIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(itemIndex))
					newPlaylist.setCurrentIndex(itemIndex);
			}
			// The playback state is copied whenever the service had a list, even when the lists
			// don't match.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.trackIndex = 0;
	}

	/**
	 * Stops the blink and forces the time visible, so a stop never leaves it hidden mid-blink.
	 */
	private void stopTimeBlink() {
		if (blinker == null || currentTimeView == null)
			return;

		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Flipped on each blink tick; the time view is shown when true and hidden when false.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from loader callbacks run
	 * on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Toggles the current-time view on each tick; AudioServiceReceiver starts it on pause and
	 * stopTimeBlink ends it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ?
						View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Looked up lazily by the setters and updateSeekBar; onStop clears seekBar and titleView so
	 * they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
}
