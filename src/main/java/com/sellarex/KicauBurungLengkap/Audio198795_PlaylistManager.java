/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistState both in the volatile status field and in SharedPreferences, so other components
 * can poll progress through readStatus and the is… helpers without binding to the service. The
 * static currentPlaylist links the steps: a successful load or expand stores its result there,
 * expand reads it as its source, and save writes it out, so expand and save need an earlier load
 * or setCurrentPlaylist. Cancel intents are acted on in onStartCommand on the main thread, and the
 * worker checks the flags after each job returns.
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

public class Audio198795_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built from this prefix, which getActionPrefix exposes to
	 * receivers.
	 */
	protected static final String PREFIX = "com.sellarex.KicauBurungLengkap.Audio198795.PlaylistManager.";

	/**
	 * Preferences file that holds the single "STATUS" key written by saveStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.sellarex.KicauBurungLengkap.Audio198795.PlaylistManager";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 24 × 60 × 60 × 1000 = 86400000 ms; a load intent without a max-age extra uses this value.
	 */
	private static final long ONE_DAY = 86400000L;

	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError may read it
	 * from other threads; setStatus also mirrors it to preferences.
	 */
	private volatile PlaylistState status = PlaylistState.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * The loader and expander of the running job are kept in fields so the main thread can cancel
	 * them while the worker is still inside load, save or expand.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives a single service instance and carries over between separate
	 * load, expand and save intents for as long as the process lives.
	 */
	private static Playlist currentPlaylist;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left untouched while status is SAVING; any other load or save still in
		// progress is marked cancelled when the service is torn down.
		if ((status != PlaylistState.SAVING) && fileHandler != null
				&& (fileHandler.isLoading() || fileHandler.isSaving())) {
			fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts the service.
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent runs queued intents
			// in order and would only see the cancel after the current job had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued here, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio198795_PlaylistManager() {
		super("Audio198795_PlaylistManager");
	}

	/**
	 * Creates an intent that loads a playlist, whatever its age
	 * 
	 * @param pContext
	 *            current context
	 * @param pFileName
	 *            the name of the file holding the playlist
	 * @return the intent to start this service with
	 */
	static Intent createLoadIntent(Context pContext, String pFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, pContext,
				Audio198795_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pFileName);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when it is fresh. A stale file, missing file or IOException sets
	 * STALE, NOT_FOUND or ERROR_LOADING; a cancelled or failed loader returns null without
	 * changing status.
	 */
	private Playlist loadPlaylist(String pFileName, long pMaxAgeMillis) {
		Playlist p = null;
		PlaylistState errorStatus = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// The time is taken before loading, so age is measured from when the load began.
				// Example: timestamp two hours old with max age 86400000 is FRESH; with max age
				// 3600000 it is STALE.
				long currentTime = System.currentTimeMillis();
				fileHandler.load(this, pFileName);
				if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
					return p;
				}
				// A negative age, meaning a timestamp in the future, counts as stale unless the
				// max age is zero or less.
				long ageMillis = currentTime - fileHandler.timestamp;
				// a maximum age of zero or less accepts any age
				if (pMaxAgeMillis <= 0
						|| (ageMillis >= 0 && ageMillis <= pMaxAgeMillis)) {
					p = fileHandler.getPlaylist(this);
					setStatus(PlaylistState.FRESH);
					AudioService.onPlaylistLoaded(p);
				} else {
					setStatus(PlaylistState.STALE);
					return p;
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistState.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistState.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return p;
	}

	/**
	 * Reads from preferences, so it works from any context, even when the service is not running;
	 * a missing key yields UNKNOWN. valueOf throws on a string that is not a PlaylistState name,
	 * and saveStatus stores only name().
	 */
	static PlaylistState readStatus(ContextWrapper pContext) {
		final String key = "STATUS";
		PlaylistState defaultStatus = PlaylistState.UNKNOWN;
		SharedPreferences sharedPref = pContext.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		return (sharedPref == null || !sharedPref.contains(key)) ? defaultStatus
				: PlaylistState.valueOf(sharedPref.getString(key,
						defaultStatus.name()));
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist pCurrentPlaylist) {
		currentPlaylist = pCurrentPlaylist;
	}

	/**
	 * A null playlist or an empty or null name yields ERROR_SAVING plus an error broadcast.
	 * Otherwise status moves SAVING → SAVED with a saved broadcast, or to ERROR_SAVING when save
	 * throws IOException.
	 */
	private void savePlaylist(Playlist pThePlaylist, String pFileBasename) {
		if (pThePlaylist == null || pFileBasename == null
				|| "".equals(pFileBasename)) {
			setStatus(PlaylistState.ERROR_SAVING);
			broadcastError(pFileBasename, null);
			return;
		}

		setStatus(PlaylistState.SAVING);
		fileHandler = new Playlist.PlaylistLoader(pThePlaylist);
		if (fileHandler == null) {
			return;
		}
		try {
			fileHandler.save(this, pFileBasename);
			setStatus(PlaylistState.SAVED);
			broadcastPlaylistSaved(pFileBasename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistState.ERROR_SAVING);
			broadcastError(pFileBasename, null);
		}
	}

	/**
	 * Sets the field first, because broadcastError and the NOT_LOADED broadcast read status for
	 * their extra; callers therefore set status before they broadcast.
	 */
	private void setStatus(PlaylistState pStatus) {
		status = pStatus;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String pFileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, pFileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String pKey, PlaylistState pValue) {
		SharedPreferences sharedPref = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(pKey, pValue.name());
				// commit() writes synchronously, so once it returns readStatus elsewhere sees the
				// new value; this blocks only the worker thread.
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent pIntent) {
		if (pIntent == null) {
			return;
		}

		String filename;
		Playlist playlist;

		final String action = pIntent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the filename is validated, so isLoadingOrExpanding turns
			// true as soon as the job starts.
			setStatus(PlaylistState.LOADING);

			filename = pIntent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = pIntent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					ONE_DAY);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistState.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation wins over a loaded playlist: any cancel flag turns the result into
			// CANCELLED_LOADING and an error broadcast.
			if (cancelled || (fileHandler != null && fileHandler.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistState.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = playlist;

					intent.putExtra(EXTRA_FILENAME, filename);
					intent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(intent);
				}
			} else {
				// The status extra tells receivers why loading gave nothing: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING when the loader failed without raising an
				// exception.
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_STATUS, status.name());
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistState.EXPANDING);

			// Expansion works on the playlist left by an earlier load, expand or
			// setCurrentPlaylist; with none, it ends in ERROR_EXPANDING.
			Playlist originalPlaylist = currentPlaylist;
			if (originalPlaylist == null) {
				setStatus(PlaylistState.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = originalPlaylist.id;

			// Get the resources
			int filesResId = pIntent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
			int titlesResId = pIntent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = pIntent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = pIntent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = pIntent.getStringExtra(EXTRA_FILENAME);

			// An empty filename turns off save-after-expansion; a null filename does not, and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpansion = "".equals(filename) ? false : pIntent
					.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

			playlist = null;

			if (cancelled) {
				setStatus(PlaylistState.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			} else if (originalPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(originalPlaylist.id,
							originalPlaylist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res
								.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(typesResId);
						// Playback index, repeat mode, position and shuffle mode are copied from
						// the original onto the expander before expand runs.
						expander.currentIndex = originalPlaylist.currentIndex;
						expander.repeatMode = originalPlaylist.repeatMode;
						expander.currentPosition = originalPlaylist.currentPosition;
						expander.shuffleMode = originalPlaylist.shuffleMode;
						// The four arrays are handed to expand together in one call.
						playlist = expander.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// A cancel that arrived while expand was running is reported as CANCELLED_EXPANDING
			// with the original id, not as an expansion error.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistState.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistState.EXPANDED);
				// AudioService is told before the broadcast goes out, and currentPlaylist is then
				// replaced, so a later ACTION_SAVE writes the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = playlist;

					intent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(intent);
				}

				if (saveAfterExpansion) {
					// Saving runs on the same worker thread after the expanded broadcast, moving
					// status on to SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistState.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistState.SAVING);
			// A save without a prior load or expand passes null here and ends in ERROR_SAVING.
			playlist = Audio198795_PlaylistManager.currentPlaylist;
			filename = pIntent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * The status extra carries whatever setStatus recorded last; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String pFileName, String pPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (pFileName != null) {
			intent.putExtra(EXTRA_FILENAME, pFileName);
		}
		if (pPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they report the last recorded state even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper pContext) {
		PlaylistState playlistStatus = readStatus(pContext);
		return (playlistStatus == PlaylistState.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper pContext) {
		PlaylistState playlistStatus = readStatus(pContext);
		return (playlistStatus == PlaylistState.LOADING || playlistStatus == PlaylistState.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper pContext) {
		PlaylistState playlistStatus = readStatus(pContext);
		return (playlistStatus == PlaylistState.SAVING || playlistStatus == PlaylistState.EXPANDING);
	}
}
