/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, reporting each
 * outcome as a local broadcast. Each step records a PlaylistState both in a volatile field and in
 * private shared preferences, which the static readStatus helpers read back. Load reads a file
 * through Playlist.PlaylistLoader and marks it STALE if its timestamp is outside a maximum age;
 * otherwise it hands the playlist to AudioService. Expand builds a larger playlist from the static
 * current playlist and four string-array resources, then may save it. Cancel is handled on the
 * main thread in onStartCommand: it flags the service, cancels the running loader and expander,
 * and stops the service.
 */
package com.sellarex.KicauBurungLengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sellarex.KicauBurungLengkap.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio198798_PlaylistManager extends IntentService {

	private static final String PACKAGE = "com.sellarex.KicauBurungLengkap.Audio198798";
	private static final String PREF_NAME = PACKAGE + ".PlaylistManager";
	
	public static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.";
	
	// Extras use a prefix without the activity part
	private static final String EXTRA_PREFIX = "com.sellarex.KicauBurungLengkap.PlaylistManager.";
	
	/**
	 * Actions handled in onHandleIntent; ACTION_CANCEL is also seen earlier in onStartCommand,
	 * which does the real cancelling.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	public static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
		
	public static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	public static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Expander Intent Extras
	public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of 0 turns off the age check, because loadPlaylist only tests age when the maximum
	 * is above zero.
	 */
	public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String STATUS_PREF = "STATUS";	
	
	/**
	 * One day: 1000*60*60*24 = 86,400,000 ms. It is used when a load intent has no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;
	
	/**
	 * Static, so it outlives a single service instance. It is written by setCurrentPlaylist and by
	 * the loaded and expanded broadcasts, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
		
	/**
	 * Set by ACTION_CANCEL and never cleared in this instance, so later loads in the same instance
	 * report CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Last status set. The error and not-loaded broadcasts copy its name into STATUS_EXTRA.
	 */
	private volatile PlaylistState status = PlaylistState.UNKNOWN;
	
	public Audio198798_PlaylistManager() {
		super("Audio198798_PlaylistManager");
	}
		
	/**
	 * Puts a max age of 0 on the intent, so a load started this way accepts the file however old
	 * its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio198798_PlaylistManager.class);			
		intent.putExtra(FILENAME_EXTRA, filename).putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
				
		return intent;
	}
	
	/**
	 * Returns null for stale, cancelled, failed, missing or unreadable files; the status set along
	 * the way says which case happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();						

		try {
			if (loader != null) {
				// The time is taken before the read, so the time spent loading does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);					
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					
					// Example: a maximum of 86,400,000 and a timestamp two days old give an age of
					// 172,800,000, which is STALE, so the method returns null. A negative age,
					// from a timestamp in the future, is also stale.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistState.STALE);
					} else {			
						result = loader.getPlaylist(this);
						setStatus(PlaylistState.FRESH);
						
						// Inform the main service of the new playlist
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistState.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistState.ERROR_LOADING);
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written. Otherwise it maps the stored enum name
	 * back with valueOf.
	 */
	static PlaylistState readStatus(ContextWrapper cw) {		
		PlaylistState result = PlaylistState.UNKNOWN;
		
		SharedPreferences pref = cw.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS_PREF)) {
			String s = pref.getString(STATUS_PREF, PlaylistState.UNKNOWN.name());
			result = PlaylistState.valueOf(s);
		}
		
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Labelled block: only a successful save breaks out before the last two lines. A null or empty
	 * argument, or an IOException, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		save: {
			if (playlist != null && filename != null && !"".equals(filename)) {
				setStatus(PlaylistState.SAVING);
								
				loader = new Playlist.PlaylistLoader(playlist);				
				if (loader == null) {
					break save;
				}
					
				try {						
					loader.save(this, filename);
					
					setStatus(PlaylistState.SAVED);
					sendSavedBroadcast(filename);
					
					break save;
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		
		setStatus(PlaylistState.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Keeps the field and the persisted preference in step. The static is* helpers read only the
	 * preference.
	 */
	private void setStatus(PlaylistState state) {
		status = state;
		saveStatus(STATUS_PREF, state);
	}	
	
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);		
	}   
	
	/**
	 * commit writes synchronously on the calling thread, so the value is stored before the next
	 * broadcast goes out.
	 */
	private void saveStatus(String prefName, PlaylistState value) {
		SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(prefName, value.name());
				editor.commit();
			}
		}		
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These read the persisted status, so callers need only a context, not a running service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
        PlaylistState status = readStatus(cw);
        
        return status == PlaylistState.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistState status = readStatus(cw);
        
        return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistState status = readStatus(cw);
        
        return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is not cancelled while status is SAVING, which leaves a save in progress to
	 * finish. A running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistState.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()) ) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistState.LOADING);
				
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked after the load returns, so a playlist read before
					// the cancel is still reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistState.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						sendPlaylistLoadedBroadcast(playlist, filename);						
					} else {
						sendNotLoadedBroadcast(filename);
					}
				} else {
					setStatus(PlaylistState.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistState.EXPANDING);						
							
				// Expansion starts from whatever the last load, expand or setCurrentPlaylist left
				// here. With none, it ends as ERROR_EXPANDING with no playlist id.
				Playlist basePlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId;
				int expandedFilesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean saveExpandedFile;
							
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					
					// Each resource id defaults to 0 when the intent lacks it.
					expandedFilesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					filename = intent.getStringExtra(FILENAME_EXTRA);
					// An empty filename turns off saving whatever the extra says.
					if (!"".equals(filename)) {
						saveExpandedFile = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					} else {
						saveExpandedFile = false;
					}
					
		        	if (cancelled) {
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, basePlaylist.id);
						return;
					} else {
			        	Resources res;
			        	
			            if (basePlaylist != null && (res = getResources()) != null) {
							String[] expandedFiles;
			            	String[] titles;
							String[] descriptions;
							String[] trackTypes;
			            	
				            // Expander
			                expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
				            if (expander != null) {
				            	expandedFiles = res.getStringArray(expandedFilesResId);
				            	titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								
								// Carries the base playlist's position, repeat mode and shuffle
								// mode into the expanded playlist, so playback state is kept
								// across the swap.
								expander.currentIndex = basePlaylist.currentIndex;
								expander.currentPosition = basePlaylist.currentPosition;
								expander.repeatMode = basePlaylist.repeatMode;
								expander.shuffleMode = basePlaylist.shuffleMode;
								expandedPlaylist = expander.expand(expandedFiles, titles, descriptions, trackTypes).build();
				            }
			            }
					}
					
			        // The expander can be cancelled from the main thread while expand runs; that
			        // case reports CANCELLED_EXPANDING instead of ERROR_EXPANDING.
			        if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					} 
					
				} else {
					playlistId = null;
					filename = null;
					saveExpandedFile = false;
				}	
				
				// The order here is status, then AudioService, then the broadcast (which replaces
				// currentPlaylist), then the optional save, which writes the playlist passed in.
				if (expandedPlaylist != null) {
					setStatus(PlaylistState.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);

					sendPlaylistExpandedBroadcast(expandedPlaylist);					

					if (saveExpandedFile) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistState.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the current static playlist; savePlaylist then sets SAVING again and
				// reports the result.
				setStatus(PlaylistState.SAVING);
				
				Playlist playlist = currentPlaylist;						
				String filename = intent.getStringExtra(FILENAME_EXTRA);					
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}			
	}

	private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);		
			currentPlaylist = playlist;
			intent.putExtra(FILENAME_EXTRA, filename);	   
			intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(intent);	
		}
	}
	
	private void sendPlaylistExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);		
			currentPlaylist = playlist;
			intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(intent);	
		}
	}

	private void sendNotLoadedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		
		// The superclass queues every intent, cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
