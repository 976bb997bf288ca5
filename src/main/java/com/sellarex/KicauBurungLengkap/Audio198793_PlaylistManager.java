/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread and reports each
 * outcome through local broadcasts. LOAD, EXPAND and SAVE intents are handled one at a time in
 * onHandleIntent, while onStartCommand acts on CANCEL at once by setting a flag and stopping the
 * active loader or expander. Progress is kept both in the instance status field and in a private
 * SharedPreferences entry, so the static readStatus helpers can query it from any ContextWrapper.
 * The latest loaded or expanded playlist sits in a static field that EXPAND builds on and SAVE
 * writes out, and loaded or expanded playlists are also handed to AudioService.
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

public class Audio198793_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; broadcastError reports this value as the error status.
	 */
	private volatile PlaylistState status = PlaylistState.UNKNOWN;

	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so later requests handled by the
	 * same instance also see it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance; an IntentService stops itself once its queue
	 * is empty.
	 */
	private static Playlist currentPlaylist;
	
	// Intents
	private static final String ACTION_PREFIX = "com.sellarex.KicauBurungLengkap.Audio198793.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// Shared preferences holding the manager status
	private static final String PREFS_NAME = "com.sellarex.KicauBurungLengkap.Audio198793.PlaylistManager";

	// Intent extras
	private static final String EXTRA_FILENAME = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Intent broadcasts
	private static final String ACTION_BROADCAST = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST + "PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_BROADCAST + "ERROR";

	public static final String EXTRA_PLAYLIST_ID = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.sellarex.KicauBurungLengkap.PlaylistManager.extra.STATUS";
	
	
	
	public static final String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	
	
	/**
	 * Replaces the playlist that a later EXPAND uses as its base and that SAVE writes out.
	 */
	static void setPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	

	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	
	
	// State accessors
	
	static final boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistState status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expansion
		// may end in a save.
		return (status == PlaylistState.LOADING || status == PlaylistState.EXPANDING);
	}
	
	
	
	
	
	static final boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistState status = readStatus(context);
		return (status == PlaylistState.SAVING || status == PlaylistState.EXPANDING);
	}
	
	
	
	
	
	static final boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistState.EXPANDING);
	}
	
	
	
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it parses the name that
	 * putStatus wrote with name().
	 */
	static final PlaylistState readStatus(ContextWrapper context) {
		PlaylistState ret = PlaylistState.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				ret = PlaylistState.valueOf(prefs.getString("STATUS", PlaylistState.UNKNOWN.name()));
			}
		}
		return ret;
	}
	
	
	
	
	
	private final void setStatus(PlaylistState newStatus) {
		this.status = newStatus;
		// Written under the same "STATUS" key that readStatus checks, so other components see each
		// transition.
		putStatus("STATUS", newStatus);
	}

	
	

	private final void putStatus(final String key, final PlaylistState status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new state as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	
	
	
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, which only tests when
	 * maxAgeMillisecs is above 0, so a file of any age is accepted.
	 */
	static final Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio198793_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	

	/**
	 * Returns the playlist only when loading was neither cancelled nor failed and the file passes
	 * the age check; otherwise it returns null and leaves status at STALE, NOT_FOUND,
	 * ERROR_LOADING or still LOADING. The loader is stored in a field so onStartCommand and
	 * onDestroy can cancel it.
	 */
	private final Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before the load, so time spent reading the file does not add to the
				// measured age.
				final long now = System.currentTimeMillis();
	
				// Load playlist file
				loader.load(this, filename);	
				if (!loader.isCancelled() && !loader.hasFailed()) {
	
					// Check age of loaded playlist
					long age = (now - loader.timestamp);
					// With the default one-day limit of 86,400,000 ms, a file stamped 90,000,000
					// ms ago gives age above the limit, so status becomes STALE and null is
					// returned; a timestamp in the future gives a negative age and is treated as
					// stale too.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// Loaded playlist file older than maxAgeMillisecs ~ need to refresh
						setStatus(PlaylistState.STALE);
					} else {
						// Read loaded playlist file
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistState.FRESH);
						
						// Hand loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistState.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	
	
	
	private final void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistState.SAVING);
			// Replacing the loader field points cancellation at the saving loader; onDestroy
			// leaves it running while status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistState.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for invalid input or when save throws an IOException.
		setStatus(PlaylistState.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	
	
	
	
	
	private final void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	
	
	
	
	private final void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so receivers can tell which failure happened, for
		// example ERROR_SAVING or CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	
	// Service implementation
	
    public Audio198793_PlaylistManager() {
        super("Audio198793_PlaylistManager");
    }


	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers use this field, so they depend on onCreate having run first.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {		
		// While a save is in progress the loader is not marked cancelled, so the write is not cut
		// off.
		if (status != PlaylistState.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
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
	        	
	        	// Extract intent data
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Falls back to one day, 1000*60*60*24 = 86,400,000 ms, only when the extra is
	        	// missing; createLoadIntent always supplies 0.
	        	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));
	        	
	        	// Check filename
	        	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistState.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		
	        	} else {

		        	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

		        	// Not cancelled?
		    		if (!this.cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

		    			if (playlist != null) {
		    				if (playlist != null) {
			        			final Intent loadedIntent = new Intent();
			        			loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
			        			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        			// The shared playlist is set before the broadcast, so receivers
			        			// calling getPlaylist get the new one.
			        			currentPlaylist = playlist;
			        			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			        			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);			        									
			        			broadcastManager.sendBroadcast(loadedIntent);
			        		}
		    			} else {
		        			final Intent notLoadedIntent = new Intent();
		        			notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		        			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or
		        			// LOADING when the loader was cancelled or failed.
		        			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		        			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);					        		
			        		broadcastManager.sendBroadcast(notLoadedIntent);
		    			}
		        	} else {
		        		setStatus(PlaylistState.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	}
	        	}
	        	
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistState.EXPANDING);
	        	// Copied to a local so a setPlaylist call during expansion cannot change the base
	        	// midway.
	        	final Playlist basePlaylist = currentPlaylist;
	        	
	        	if (basePlaylist != null) {

		        	final String playlistId = basePlaylist.id;
		        	Playlist expandedPlaylist = null;
		        	
		        	// Extract intent data
		        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// A save follows only when the extra asks for it and the filename is not
		        	// empty; a null filename still reaches savePlaylist, which reports
		        	// ERROR_SAVING.
		        	boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	
		        	// A CANCEL that arrived earlier ends the request before any resources are
		        	// read.
		        	if (this.cancelled) {
		        		setStatus(PlaylistState.CANCELLED_EXPANDING);
			        	broadcastError(null, basePlaylist.id);
			        	return;

		        	} else if (basePlaylist != null) {
			        	
				    	Resources res = getResources();
				    	if (res != null) {
					    	this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
					    	if (this.expander != null) {
						    	String[] files = res.getStringArray(filesResId);
						    	String[] titles = res.getStringArray(titlesResId);						    	
						    	String[] descriptions = res.getStringArray(descriptionsResId);
						    	String[] trackTypes = res.getStringArray(trackTypesResId);
						    							    	
						    	// Seed expander with the base playlist's current index, position, shuffle and repeat modes
						    	expander.currentIndex = basePlaylist.currentIndex;
						    	expander.currentPosition = basePlaylist.currentPosition;
						    	expander.shuffleMode = basePlaylist.shuffleMode;
						    	expander.repeatMode = basePlaylist.repeatMode;
						    	// Generate expanded playlist
						    	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();	    	
					    	}
				    	}			    	
		        	}
		        	// Expansion done or cancelled?
		        	if (this.expander != null && expander.isCancelled()) {
		        		setStatus(PlaylistState.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);			        	
		        	} else if (expandedPlaylist != null) {
		        		setStatus(PlaylistState.EXPANDED);
		        		
		        		// AudioService receives the expanded playlist before the broadcast goes
		        		// out.
		        		AudioService.onPlaylistExpanded(expandedPlaylist);
		        		
		        		if (expandedPlaylist != null) {
		        			final Intent intentPlaylistExpanded = new Intent();
		        			intentPlaylistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
		        			intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
		        			currentPlaylist = expandedPlaylist;
		        			intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        			broadcastManager.sendBroadcast(intentPlaylistExpanded);
		        		} 	        		
		        		
		        		// Save expanded playlist
		        		if (saveAfterExpanding)
		        			savePlaylist(expandedPlaylist, filename);
		        	} else {
		        		// Reached when getResources or the expander gave null, so nothing was
		        		// built.
		        		setStatus(PlaylistState.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);			        		
		        	}
	        	} else {
	        		// With no playlist loaded there is nothing to expand, so the error carries no
	        		// playlist id.
	        		setStatus(PlaylistState.ERROR_EXPANDING);
	            	broadcastError(null, null);			        		
	        	}

	        } else if (ACTION_SAVE.equals(action)) {
	        	// Set here as well as inside savePlaylist so readers see SAVING from the start of
	        	// the request.
	        	setStatus(PlaylistState.SAVING);
	        	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Processed in onStartCommand
			}
		}
    }


	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier request is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel acts at once instead of waiting in the intent queue
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
	
				// Stop everything!
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Marking the loader and expander cancelled lets an onHandleIntent call already
				// running see cancellation in its own checks.
				stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}	
}
