/*
 * Owns at most one MediaPlayer at a time, on the main thread. Each track goes through playTrack,
 * which releases the old player, builds a new one and prepares it asynchronously; the prepared,
 * completion and error callbacks move the state on. The state is mirrored into the playlist,
 * broadcast on every change, and chooses between startForeground and stopForeground. Playlists
 * from the managers' worker threads arrive through the static running reference and a main-thread
 * post. Cached files are looked up in AudioCacheService's registered map, then in cachedFiles, and
 * streaming is the fallback.
 */
package com.sellarex.KicauBurungLengkap;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a screen's playlist with MediaPlayer: bundled assets, files in the audio cache and remote
 * URLs. The screens bind to it for its state and hand it their playlist, then drive it with the
 * PLAY, PAUSE, STOP, PREV and NEXT intents; it reports back through local broadcasts and shows a
 * foreground notification with the same commands while a track is loaded.
 */
public class AudioService extends Service {

    /**
     * The player's states; the STATE extra carries their names.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The instance that runs, for the managers' static calls; null while none does.
     */
    private static volatile AudioService running;

    /**
     * The index of the track that a pending automatic start plays: a PLAY forwarded from a
     * download that waits for its playlist to load. The screens reset it with every hand-over.
     */
    public int trackIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer.
     */
    private boolean prepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;

    /**
     * A forwarded PLAY waits for the playlist of this id (and TITLE, when given, names its track).
     */
    private boolean autoResume;
    private String pendingPlaylistId;
    private String pendingTitle;
    /**
     * Listens for the manager's result while a forwarded PLAY waits; null otherwise.
     */
    private BroadcastReceiver managerReceiver;

    /**
     * Remote URL → file, as the audio cache reports its downloads, so that a cached track is
     * played from its file instead of being streamed; the screens' cache map, read back at their
     * start, holds the files of earlier runs.
     */
    private final Map<String, String> cachedFiles = new HashMap<>();

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI");
            // Any other action is DOWNLOADED or ALREADY_IN_CACHE, the only others registered, and
            // both give the file in TO_PATH.
            if ("com.sellarex.KicauBurungLengkap.AudioCache.broadcast.DELETED".equals(intent.getAction())) {
                cachedFiles.remove(uri);
            } else {
                cachedFiles.put(uri, intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.TO_PATH"));
            }
        }
    };

    /**
     * Called by the playlist managers, on their worker thread, after a fresh load.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Called by the playlist managers, on their worker thread, with the list before expansion.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Hands a manager's list to the running service on the main thread, where the player lives.
     */
    private static void deliver(final Playlist list) {
        if (list == null) {
            return;
        }
        // The running instance is read when the post runs, so a list arriving after onDestroy is
        // dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null) {
                    service.takePlaylist(list);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so that posts from deliver can reach this instance.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("com.sellarex.KicauBurungLengkap.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.sellarex.KicauBurungLengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.sellarex.KicauBurungLengkap.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Cancels any pending automatic start first, which also unregisters the manager receiver.
        setAutoResume(false);
        broadcastManager.unregisterReceiver(cacheReceiver);
        releasePlayer();
        stopForeground(true);
        // Cleared only if still this instance, so a newer instance that already took over is not
        // lost.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no command; START_NOT_STICKY keeps the
        // system from recreating the service after a kill unless commands are waiting.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            togglePause();
        } else if (getStopAction().equals(action)) {
            setAutoResume(false);
            stop();
        } else if (getNextAction().equals(action)) {
            // When advance refuses, the track and the state stay as they are.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.sellarex.KicauBurungLengkap.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.sellarex.KicauBurungLengkap.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.sellarex.KicauBurungLengkap.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.sellarex.KicauBurungLengkap.audio.action.NEXT";
    }

    public String getPrevAction() {
        return "com.sellarex.KicauBurungLengkap.audio.action.PREV";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Adopts the list that the next commands act on; the track loaded, if any, plays on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Allows or cancels a pending automatic start; the screens pass false when they take over.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
        // Turning it off also drops the manager receiver, so a late manager result cannot stop the
        // service.
        if (!autoResume && managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * The position in the track in milliseconds, -1 when unknown.
     */
    public int getPosition() {
        // prepared goes false in releasePlayer, so these getters never query a released or
        // unprepared player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The length of the track in milliseconds, -1 when unknown.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Ignored until prepared; the result arrives as POSITION_CHANGED from onSeekComplete.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title (its URL when it has none), or "" when no track is loaded.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the track plays from a remote URL rather than from an asset or a cached file.
     */
    public boolean isStreaming() {
        // streaming keeps its last value after stop, so the hasTrack check is what makes this
        // false with no track loaded.
        return streaming && hasTrack();
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /**
     * PLAY: the track at TRACK_INDEX of the list held, resuming it when it is the paused track.
     * A PLAY forwarded from a download names its playlist; when that is not the list held, the
     * service starts the manager's LOAD and plays once the manager hands the list over.
     */
    private void play(Intent intent) {
        // Any earlier wait is cancelled, since this command replaces it.
        setAutoResume(false);
        // Without TRACK_INDEX the list's current index is used, or 0 when there is no list.
        int index = intent.getIntExtra("com.sellarex.KicauBurungLengkap.extra.TRACK_INDEX",
                playlist == null ? 0 : playlist.getCurrentIndex());
        String playlistId = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_ID");
        String title = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.TITLE");
        // A forwarded PLAY for another list never plays from the list held; without both the load
        // intent and the manager prefix it is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_LOAD_INTENT");
            String prefix = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.PLAYLIST_MANAGER_PREFIX");
            if (loadIntent != null && prefix != null) {
                awaitPlaylist(playlistId, prefix, index, title, loadIntent);
            }
            return;
        }
        index = findTrack(playlist, index, title);
        // Resuming needs the very same item instance, compared with ==, so after a list swap an
        // equal but new item is restarted instead.
        if (state == PlaybackState.Paused && playlist != null && playlist.getItem(index) == currentItem) {
            togglePause();
        } else {
            playTrack(index);
        }
    }

    /**
     * The index of the track titled as given, in case the list changed since the index was taken;
     * else the index itself.
     */
    private static int findTrack(Playlist list, int index, String title) {
        // Example: index 2 and title "B" while item 2 is now "C": the loop finds "B" at 4 and
        // returns 4; with no "B" anywhere, 2 comes back unchanged, as it does for an empty title
        // or an index with no item.
        AudioItem item = list == null ? null : list.getItem(index);
        if (TextUtils.isEmpty(title) || item == null || title.equals(item.title)) {
            return index;
        }
        for (int i = 0; i < list.size(); i++) {
            if (title.equals(list.getItem(i).title)) {
                return i;
            }
        }
        return index;
    }

    private void awaitPlaylist(String playlistId, String prefix, int index, String title,
                               PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTitle = title;
        // trackIndex and pendingTitle are read back in takePlaylist when the list arrives.
        trackIndex = index;
        // takePlaylist only starts the pending PLAY while this is true.
        setAutoResume(true);
        // onPlaylistLoaded hands the list over before the manager broadcasts its result, so any
        // result that finds the start still pending means the list will not come.
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setAutoResume(false);
                // With nothing playing the service stops itself; if a track plays, it goes on.
                if (isStopped()) {
                    stopSelf();
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is sent, so even an immediate result is received.
        broadcastManager.registerReceiver(managerReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent can never deliver a list, so the wait ends at once.
            setAutoResume(false);
        }
    }

    /**
     * A manager's list: it starts the pending forwarded PLAY that waits for it, or else replaces
     * the held list of the same id, carrying over the track that plays.
     */
    private void takePlaylist(Playlist list) {
        // A pending start takes the list only if its id matches and the wanted track exists in it;
        // otherwise the list is handled like any other.
        if (autoResume && list.id != null && list.id.equals(pendingPlaylistId)) {
            int index = findTrack(list, trackIndex, pendingTitle);
            if (list.isValidIndex(index)) {
                setAutoResume(false);
                playlist = list;
                playTrack(index);
                return;
            }
        }
        // Otherwise only a different instance for which playlist.matches is true replaces the held
        // list; unrelated lists and the held instance itself are ignored.
        if (playlist == null || playlist == list || !playlist.matches(list)) {
            return;
        }
        // The playing track is found by url in the new list, since indexes can shift; with no
        // track, the new list's own current index is used.
        int index = currentItem == null ? list.getCurrentIndex() : list.indexOfUrl(currentItem.url);
        // A list before expansion may lack the tracks: the held one stays.
        if (list.isValidIndex(index)) {
            list.setCurrentIndex(index);
            list.playbackState = state;
            list.repeatMode = playlist.repeatMode;
            list.shuffleMode = playlist.shuffleMode;
            if (list.shuffleMode == Playlist.ShuffleMode.SHUFFLE && !list.hasSameOrder(playlist)) {
                list.shuffle();
            }
            playlist = list;
        }
    }

    /**
     * Loads the track at the index of the held list into a new player and prepares it; it starts
     * when prepared. Preparing, then Playing.
     */
    private void playTrack(int index) {
        // An index for which getItem gives null stops playback, as with an empty list.
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        // The old player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // TRACK_CHANGED goes out before the state change, so receivers learn the new item before
        // hearing Preparing.
        broadcast(new Intent("com.sellarex.KicauBurungLengkap.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.sellarex.KicauBurungLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.sellarex.KicauBurungLengkap.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running during playback with the screen off; it
        // needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // prepared is set even while paused, so a later PAUSE toggle can start the player
                // directly.
                prepared = true;
                // A pause while preparing keeps the track paused.
                if (state == PlaybackState.Preparing) {
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When the list cannot advance, playback ends with stop, which also stops the
                // service.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                    playTrack(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener, which would try to advance.
                return true;
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                broadcast(new Intent("com.sellarex.KicauBurungLengkap.broadcast.POSITION_CHANGED")
                        .putExtra("com.sellarex.KicauBurungLengkap.extra.SEEK_POSITION", getPosition()));
            }
        });
        try {
            if (item.isAsset()) {
                // Example: folder "x" and url "a.mp3" open the asset "x/a.mp3"; with no folder the
                // url is the asset path itself.
                String path = TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    // The offset and length are passed because the descriptor may point into a
                    // larger file holding other assets too.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
                streaming = false;
            } else {
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // The registered map of audio_cache.dat wins; cachedFiles only covers downloads
                // reported while this service ran. A cached entry whose file was deleted fails the
                // exists check and streams the url instead.
                String file = cache != null && cache.isCached(item.url) ? cache.getFilePath(item.url) : cachedFiles.get(item.url);
                streaming = file == null || !new File(file).exists();
                player.setDataSource(streaming ? item.url : file);
            }
            // Preparation ends in onPrepared or onError; failures of setDataSource or prepareAsync
            // throw here and go to fail.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * PAUSE: pauses a playing track and resumes a paused one.
     */
    private void togglePause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Paused) {
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
        }
    }

    /**
     * Stops and clears the track; the list stays, so that the screens still know it as theirs.
     */
    private void stop() {
        releasePlayer();
        currentItem = null;
        broadcast(new Intent("com.sellarex.KicauBurungLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.sellarex.KicauBurungLengkap.extra.NOW_PLAYING_TEXT", ""));
        setState(PlaybackState.Stopped);
        // stopSelf ends the service only once no screen is still bound to it.
        stopSelf();
    }

    /**
     * The track cannot be played: stops, then reports it, so that the screens' stop handling does
     * not blank the message.
     */
    private void fail() {
        // The name is read before stop, which clears currentItem.
        String name = getNowPlayingText();
        stop();
        broadcast(new Intent("com.sellarex.KicauBurungLengkap.broadcast.ERROR")
                .putExtra("com.sellarex.KicauBurungLengkap.extra.ERROR_MESSAGE",
                        getString(R.string.audio_player_error, name)));
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The list carries the state too, so a screen holding the same list reads it from
            // there.
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            // Every state except Stopped rebuilds and reposts the notification, so its icons and
            // texts follow the state.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        broadcast(new Intent("com.sellarex.KicauBurungLengkap.broadcast.STATE_CHANGED")
                .putExtra("com.sellarex.KicauBurungLengkap.extra.STATE", newState.name())
                .putExtra("com.sellarex.KicauBurungLengkap.extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The now-playing notification: previous, pause or play, next and stop send the service's own
     * commands; a tap opens the screen that owns the list (its class name is the list's title).
     */
    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created before the notification uses it, as platforms with channels
            // require.
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Preparing counts as playing here, so only Paused shows the play button and lets the
        // notification be swiped away.
        boolean playing = state != PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getNowPlayingText())
                .setContentText(currentItem == null ? null : currentItem.description)
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_player_previous),
                        command(getPrevAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_player_pause : R.string.audio_player_play),
                        command(getPauseAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_player_next),
                        command(getNextAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_player_stop),
                        command(getStopAction()));
        if (playlist != null && !TextUtils.isEmpty(playlist.title)) {
            Intent screen = new Intent().setClassName(this, playlist.title)
                    .putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT puts the current list's screen class into the single content
            // PendingIntent with request code 0.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutable()));
        }
        return builder.build();
    }

    private PendingIntent command(String action) {
        // All commands share request code 0; their distinct actions keep the PendingIntents apart.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), immutable());
    }

    private static int immutable() {
        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions get no extra flag.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
