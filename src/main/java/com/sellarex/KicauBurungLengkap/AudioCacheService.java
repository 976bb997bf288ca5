/*
 * Keeps an in-memory map of downloaded audio items for one named cache file and coordinates the
 * helper services that load, save, update and download for it. Callers either start it with action
 * intents handled in onStartCommand or bind to it and call its public methods. Work is handed to
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and FileDownloader by intent, and their
 * results come back as local broadcasts to four inner receivers registered in onCreate. Those
 * receivers update the shared state: currentCache and currentFilename, the loading, saving and
 * pending filename slots, the downloadingKeys set, pendingCount, and the change and save times
 * that decide whether a save is due. A static registry maps filenames to maps so other components
 * can reach a map by name, and results are passed on to the app as AudioCache broadcasts.
 */
package com.sellarex.KicauBurungLengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.sellarex.KicauBurungLengkap.AudioCacheMap.FileDeleteListener;
import com.sellarex.KicauBurungLengkap.CacheItem.CacheState;
import com.sellarex.KicauBurungLengkap.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands out a ServiceBinder wrapping this instance, so bound clients call the public
 * methods directly, while started clients go through onStartCommand.
 */
public class AudioCacheService extends Service implements CacheConnection {
    /**
     * Handles AudioCacheLoader results. A load with MERGE_AND_DELETE set comes from mergeAndDelete
     * and folds another cache file into the current map. Any other load comes from startLoader and
     * finishes switching to currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellarex.KicauBurungLengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME");
                // A LOADED broadcast with no filename is ignored entirely.
                if (filename != null && filename.length() > 0) {
                    final boolean mergeFirst = intent.getBooleanExtra("com.sellarex.KicauBurungLengkap.extra.MERGE_AND_DELETE", false);
                    if (mergeFirst) {
                        boolean handled = false;
                        // The current file is never merged into itself. The length test repeats
                        // the check above and is always true here.
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            // Only a map found in the registry under the loaded name is merged. If
                            // none is registered, handled stays false and no LOADED broadcast is
                            // sent.
                            AudioCacheMap loadedCache = AudioCacheService.getCache(filename);
                            if (loadedCache != null) {
                                // The adopted map gets this service's callbacks, so its deletions
                                // and status changes turn into broadcasts from here.
                                loadedCache.deleteCallback = AudioCacheService.this.deleteCallback;
                                loadedCache.statusListener = AudioCacheService.this.statusBroadcaster;
                                // The previous current map's items are copied into the loaded one.
                                // The copy is skipped when both are the same object, or when there
                                // is no current map.
                                if (loadedCache != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null) {
                                    loadedCache.mergeFrom(AudioCacheService.this.currentCache);
                                }
                                AudioCacheService.this.currentCache = loadedCache;
                                // The merged map now stands under the current filename, replacing
                                // the map registered there before, so the next save of that name
                                // writes the merged items.
                                AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged cache file is stored.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean result) {
                                            // the merged cache file needs no follow-up after deletion
                                        }
                                    }).execute(path);
                                }
                                // Recording the name as not found makes mergeAndDelete skip it
                                // from now on, even after the file is gone.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                // The merged name loses its registry entry, so getCache no longer
                                // returns the merged map under the old name.
                                if (AudioCacheService.cacheRegistry != null) {
                                    AudioCacheService.cacheRegistry.remove(filename);
                                }
                                handled = true;
                            }
                        }
                        if (handled) {
                            // Bumping lastChangeTime makes isDirty true, so the next saveIfChanged
                            // writes the merged map.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                        // Merge loads always stop here and never reach the normal-load path below,
                        // whether or not they were handled.
                        return;
                    }
                    // A normal load is applied only when it is for the file still selected. A load
                    // that finishes after selectFile moved to another name is dropped.
                    if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // With loadCache true, the map the loader registered absorbs the in-memory
                        // map. If none is registered, setCurrentFile would call startLoader again,
                        // but loadingFilename still equals this name until the line below runs, so
                        // no second load is started.
                        AudioCacheService.this.setCurrentFile(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFilename)) {
                            // A queued request to load this same name is dropped, because the file
                            // has just been loaded.
                            AudioCacheService.this.pendingFilename = "";
                        }
                        // This marks the map as changed, so items merged from the in-memory map
                        // are written by the next saveIfChanged.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Clearing the slot lets startLoader accept this name again later.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.sellarex.KicauBurungLengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME");
                // A cancellation is reported only for the load now in progress. A stale or merge
                // load is ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.sellarex.KicauBurungLengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME");
                // For a merge load, a missing file is remembered so mergeAndDelete will not
                // request it again. No broadcast is sent.
                if (intent.getBooleanExtra("com.sellarex.KicauBurungLengkap.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    // For a normal load, the in-memory map registered by setCurrentFile stays
                    // current and empty of loaded items. Only a generic error is broadcast.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.sellarex.KicauBurungLengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME");
                // Errors from merge loads are dropped silently. Only an error for the load now in
                // progress is reported and clears the slot.
                if (!intent.getBooleanExtra("com.sellarex.KicauBurungLengkap.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each of the three outcomes for the save in progress is
     * broadcast, frees savingFilename, and then starts the load that pendingFilename names, if
     * any, so that a load never runs before that save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellarex.KicauBurungLengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME");
                // Results for any name other than the save in progress are ignored. Those saves
                // were never started, or were replaced by startSaver.
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Setting lastSaveTime to now makes isDirty false until a later status change
                    // moves lastChangeTime past it.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        // startLoader clears pendingFilename itself when it starts that name. The
                        // next line also clears it in the case where startLoader skipped the name
                        // because it is already loading.
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.sellarex.KicauBurungLengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A cancelled save leaves lastSaveTime alone, so the map stays dirty and the
                    // next saveIfChanged tries again.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.sellarex.KicauBurungLengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A failed save also leaves the map dirty. Only a generic error is broadcast.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. The updater records a finished download in a cache file
     * that is not the current one, and is started from FileDownloaderReceiver. Any of its results
     * that belong to a download this service started also count down pendingCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellarex.KicauBurungLengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.PATH");
                    // FileDownloaderReceiver sets AUTOPLAY to false when it has already sent the
                    // intent itself, so each autoplay intent is sent at most once.
                    if (intent.getBooleanExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayPI = intent.getParcelableExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY_INTENT");
                        if (autoplayPI != null) {
                            try {
                                autoplayPI.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay intent is no longer valid
                            }
                        }
                    }
                    // Only downloads started by download() are tracked. For those, this result
                    // ends the download's bookkeeping.
                    if (AudioCacheService.this.isDownloading(uri)) {
                        AudioCacheService.this.downloadingKeys.remove(uri);
                        // secara otomatis menghilangkan downloadingKeys jika sudah kosong
                        if (AudioCacheService.this.downloadingKeys.isEmpty()) {
                            // The set is dropped rather than kept empty, and addDownloading
                            // recreates it. isDownloading treats null as "nothing downloading".
                            AudioCacheService.this.downloadingKeys = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(uri, toPath);
                        // menyimpan cache dan menghentikan foreground jika tidak ada unduhan tersisa
                        AudioCacheService.this.pendingCount--;
                        // When the count reaches zero, the last tracked download has ended. The
                        // map is saved if changed, and stopForeground(true) also removes the
                        // download notification. Clamping to zero stops extra results from driving
                        // the count negative, so the next showForeground starts again from 1.
                        if (AudioCacheService.this.pendingCount <= 0) {
                            AudioCacheService.this.pendingCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }

                    } else {
                        // An untracked download still gets its DOWNLOADED broadcast, but
                        // pendingCount is not touched.
                        AudioCacheService.this.broadcastDownloaded(uri, toPath);
                    }
                }
            } else if ("com.sellarex.KicauBurungLengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.KEY");
                // Cancellations for untracked downloads are ignored. No AudioCache broadcast is
                // sent for an updater cancellation.
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isDownloading(uri)) {

                    if (AudioCacheService.this.downloadingKeys != null) {
                        AudioCacheService.this.downloadingKeys.remove(uri);
                        // secara otomatis menghilangkan downloadingKeys jika sudah kosong
                        if (AudioCacheService.this.downloadingKeys.isEmpty()) {
                            AudioCacheService.this.downloadingKeys = null;
                        }
                    }
                    // menyimpan cache dan menghentikan foreground jika tidak ada unduhan tersisa
                    AudioCacheService.this.pendingCount--;
                    if (AudioCacheService.this.pendingCount <= 0) {
                        AudioCacheService.this.pendingCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.sellarex.KicauBurungLengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Updater errors only release the tracked download and send no error broadcast.
                String uri = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (AudioCacheService.this.isDownloading(uri)) {

                        if (AudioCacheService.this.downloadingKeys != null) {
                            AudioCacheService.this.downloadingKeys.remove(uri);
                            // secara otomatis menghilangkan downloadingKeys jika sudah kosong
                            if (AudioCacheService.this.downloadingKeys.isEmpty()) {
                                AudioCacheService.this.downloadingKeys = null;
                            }
                        }
                        // menyimpan cache dan menghentikan foreground jika tidak ada unduhan tersisa
                        AudioCacheService.this.pendingCount--;
                        if (AudioCacheService.this.pendingCount <= 0) {
                            AudioCacheService.this.pendingCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. A download is taken as belonging to this map when the cache
     * filename it was started for is still current, or when its URI is an item of the current map.
     * The second case covers the same URI downloaded for another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This is the currentFilename recorded by download() when the request was sent. It may
            // differ from currentFilename now, if selectFile ran since.
            String filename = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFilename = filename != null && filename.equals(AudioCacheService.this.currentFilename);
            if ("com.sellarex.KicauBurungLengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFilename || AudioCacheService.this.currentCache.containsItem(uri))) {
                    String toPath = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setItemStatus(uri, CacheState.DOWNLOADING);
                    // downloadingKeys secara otomatis dibuat jika belum ada
                    AudioCacheService.this.addDownloading(uri);
                    AudioCacheService.this.broadcastDownloading(uri, toPath);
                }
            }
            // This test starts a separate if chain, but because the actions differ, one intent
            // never matches both branches.
            if ("com.sellarex.KicauBurungLengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFilename || AudioCacheService.this.currentCache.containsItem(uri)) {

                        String toPath = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.TO_PATH");
                        // The flag is set true on download, and deleteItem sets it back to false
                        // once the file is removed.
                        AudioCacheService.this.currentCache.setItemFlag(uri, true);
                        AudioCacheService.this.currentCache.setItemStatus(uri, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayPI = intent.getParcelableExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY_INTENT");
                            if (autoplayPI != null) {
                                try {
                                    autoplayPI.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay intent is no longer valid
                                }
                            }
                        }
                        // This is computed before the key is removed below, because after removal
                        // isDownloading would return false and the download would not be counted
                        // down.
                        boolean isCurrentDownload = isCurrentFilename || AudioCacheService.this.isDownloading(uri);
                        if (AudioCacheService.this.downloadingKeys != null) {
                            AudioCacheService.this.downloadingKeys.remove(uri);
                            // secara otomatis menghilangkan downloadingKeys jika sudah kosong
                            if (AudioCacheService.this.downloadingKeys.isEmpty()) {
                                AudioCacheService.this.downloadingKeys = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, toPath);

                        // pendingCount drops only for downloads of the current file or ones
                        // tracked here, matching the increments made by showForeground in
                        // download().
                        if (isCurrentDownload) {
                            AudioCacheService.this.pendingCount--;
                            if (AudioCacheService.this.pendingCount <= 0) {
                                AudioCacheService.this.pendingCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download made for another cache file must also be recorded in that file,
                    // so it goes to AudioCacheUpdater. This also runs when the URI was handled
                    // above because it appears in the current map.
                    if (!isCurrentFilename) {
                        // menjalankan AudioCacheUpdater untuk menyimpan cache
                        String toPath = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.TO_PATH");
                        // All four values are required. A missing filename, URI or path means
                        // there is no target to update, so nothing is sent.
                        if (!(filename == null || filename.length() <= 0 || uri == null || uri.length() <= 0 || toPath == null || toPath.length() <= 0)) {
                            Intent updaterIntent = new Intent("com.sellarex.KicauBurungLengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied first, so the entries set below
                            // override the copied values with the same keys.
                            updaterIntent.putExtras(intent.getExtras());
                            // A uri of the current map has had its autoplay intent sent above.
                            if (AudioCacheService.this.currentCache.containsItem(uri)) {
                                updaterIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", false);
                            }
                            updaterIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.KEY", uri);
                            updaterIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.PATH", toPath);
                            // startForegroundService is used so the updater can still be started
                            // on platforms that limit background service starts. It must then call
                            // startForeground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.sellarex.KicauBurungLengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFilename || AudioCacheService.this.currentCache.containsItem(uri))) {
                    // Missing byte counts default to 0.
                    long progressBytes = intent.getLongExtra("com.sellarex.KicauBurungLengkap.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.sellarex.KicauBurungLengkap.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.TO_PATH");
                    String filePath = "";
                    if (toPath != null) {
                        filePath = toPath;
                        // Only the last path segment is shown, e.g.
                        // "/data/files/audio/song.mp3" becomes "song.mp3". A path with no
                        // separator is shown whole.
                        int start = filePath.lastIndexOf('/');
                        if (start < 0) {
                            start = filePath.lastIndexOf('\\');
                        }
                        // Both lookups fail only when the path has no separator. In that case the
                        // whole path is shown.
                        if (start >= 0) {
                            filePath = filePath.substring(start + 1);
                        }
                    }
                    // setProgress takes ints, so the long byte counts are cast. For example,
                    // 500000 of 2000000 bytes draws a bar a quarter full. The shared builder is
                    // reused, so this notification replaces the foreground one under the same id,
                    // and setOnlyAlertOnce keeps the update silent.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(filePath).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.sellarex.KicauBurungLengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFilename || AudioCacheService.this.currentCache.containsItem(uri))) {
                    // The status is set before the tracking test, so a cancelled item of this map
                    // shows CANCELLED even when its download was not started here.
                    AudioCacheService.this.currentCache.setItemStatus(uri, CacheState.CANCELLED);
                    // Untracked downloads of other files stop here without touching pendingCount,
                    // which they never added to.
                    if (!isCurrentFilename && !AudioCacheService.this.isDownloading(uri)) {
                        return;
                    }
                    if (AudioCacheService.this.downloadingKeys != null) {
                        AudioCacheService.this.downloadingKeys.remove(uri);
                        // secara otomatis menghilangkan downloadingKeys jika sudah kosong
                        if (AudioCacheService.this.downloadingKeys.isEmpty()) {
                            AudioCacheService.this.downloadingKeys = null;
                        }
                    }
                    // menyimpan cache dan menghentikan foreground jika tidak ada unduhan tersisa
                    AudioCacheService.this.pendingCount--;
                    if (AudioCacheService.this.pendingCount <= 0) {
                        AudioCacheService.this.pendingCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.sellarex.KicauBurungLengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFilename || AudioCacheService.this.currentCache.containsItem(uri))) {
                    AudioCacheService.this.currentCache.setItemStatus(uri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.ERROR_MESSAGE");
                    // An empty or missing message falls back to the generic error broadcast, which
                    // carries an empty FILE.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        AudioCacheService.this.broadcastErrorMessage(uri, errorMessage);
                    }
                    // As with cancellation, the error is broadcast for any download of this map,
                    // but only tracked or current-file downloads release a pending slot.
                    if (!isCurrentFilename && !AudioCacheService.this.isDownloading(uri)) {
                        return;
                    }
                    if (AudioCacheService.this.downloadingKeys != null) {
                        AudioCacheService.this.downloadingKeys.remove(uri);
                        // secara otomatis menghilangkan downloadingKeys jika sudah kosong
                        if (AudioCacheService.this.downloadingKeys.isEmpty()) {
                            AudioCacheService.this.downloadingKeys = null;
                        }
                    }
                    // menyimpan cache dan menghentikan foreground jika tidak ada unduhan tersisa
                    AudioCacheService.this.pendingCount--;
                    if (AudioCacheService.this.pendingCount <= 0) {
                        AudioCacheService.this.pendingCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Static, so it is shared by every component in the process through getCache and
     * registerCache. It is created lazily by registerCache and keyed by cache filename.
     * ConcurrentHashMap allows access from other threads.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * The current file-based cache (key-value)
     */
    private AudioCacheMap currentCache;
    /**
     * An empty string means no cache file is selected yet. selectFile then loads into the existing
     * map instead of saving it first.
     */
    private String currentFilename;
    /**
     * Cache filename to load once the running save has finished
     */
    private String pendingFilename;
    /**
     * Cache filename currently being loaded in the background
     */
    private String loadingFilename;
    /**
     * This is the name of the save in progress, or empty. startSaver will not start a second save
     * of the same name until the saver receiver clears it.
     */
    private String savingFilename;
    /**
     * Each receiver field is null while unregistered, and onCreate registers only the null ones.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * This counts downloads started through showForeground that have not yet finished, been
     * cancelled or failed. The foreground notification is removed when it returns to 0.
     */
    private int pendingCount;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder, then mutated by each progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Holds the URIs started by download() or announced by a DOWNLOADING broadcast. It is null
     * whenever nothing is tracked.
     */
    private Set<String> downloadingKeys;
    /**
     * When set, this receives each status change after the STATUS_CHANGE broadcast is sent.
     */
    private CacheStatusListener statusListener;
    /**
     * isDirty compares these two millisecond times. A change recorded after the last successful
     * save means a save is due.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate, so the broadcast methods and receiver registration work only after
     * onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Reports the result of deleting a cached file
     */
    private FileDeleteListener deleteCallback;
    /**
     * Attached to every map that becomes current. It turns item status changes into dirtiness and
     * broadcasts.
     */
    private CacheStatusListener statusBroadcaster;

    /**
     * Runs before onCreate, so only plain state is set up here. Receivers and the broadcast
     * manager come later.
     */
    public AudioCacheService() {
        this.currentFilename = "";
        this.pendingFilename = "";
        this.deleteCallback = new FileDeleteListener() {
            @Override
            public final void onFileDeleted(String uri, String path, boolean result) {
                if (result) {
                    AudioCacheService.this.broadcastDeleted(uri, path);
                } else {
                    // A failed deletion is reported as an error broadcast whose message includes
                    // the path.
                    AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        // The map starts without a status listener. onCreate attaches statusBroadcaster to it.
        this.currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        this.statusBroadcaster = new CacheStatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheState status) {
                // Every status change marks the map dirty, which is what lets saveIfChanged decide
                // that a save is needed.
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                AudioCacheService.this.broadcastStatusChange(status, uri);
                if (AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(uri, status);
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. IMPORTANCE_LOW keeps download
        // notifications silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET: no part of the notification is shown on the
            // lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // A missing map, or the shared EMPTY_CACHE map, is replaced by a fresh one before
        // listeners are attached, so the shared map is never given this service's listener.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY_CACHE) {
            this.currentCache = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
        }
        this.currentCache.statusListener = this.statusBroadcaster;
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.sellarex.KicauBurungLengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sellarex.KicauBurungLengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sellarex.KicauBurungLengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.sellarex.KicauBurungLengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sellarex.KicauBurungLengkap.FileDownloader.broadcast.ERROR");
            // Every broadcast this class sends and listens for carries CATEGORY_DEFAULT. The
            // filters include it so those intents match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            filter = new IntentFilter("com.sellarex.KicauBurungLengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sellarex.KicauBurungLengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sellarex.KicauBurungLengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, filter);
            // Save and load slots are reset whenever their receivers are registered, so no stale
            // name blocks startSaver or startLoader.
            this.savingFilename = "";
        }
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.sellarex.KicauBurungLengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sellarex.KicauBurungLengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.sellarex.KicauBurungLengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sellarex.KicauBurungLengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
            this.loadingFilename = "";
        }
        if (this.updaterReceiver == null) {
            filter = new IntentFilter("com.sellarex.KicauBurungLengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.sellarex.KicauBurungLengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.sellarex.KicauBurungLengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late helper result can change state while the
        // service is being torn down.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFilename here also lets the saveIfChanged call below start a save
            // even if one for the current file was still running.
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // A last save of unsaved changes to the current file is started before the map is
        // released.
        saveIfChanged();
        if (this.currentCache != null) {
            // The map may stay in the static registry after the service is gone, so its callbacks
            // into this service are removed.
            this.currentCache.statusListener = null;
            this.currentCache.deleteCallback = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A SAVE_CACHE request saves unconditionally unless ONLY_IF_CHANGED is true.
        boolean saveAlways = false;
        String action = intent.getAction();
        String filename;
        // START only gets the service created and running. Every other action is dispatched below,
        // and unknown actions are ignored.
        if (!action.equals("com.sellarex.KicauBurungLengkap.AudioCache.action.START")) {
            if (action.equals("com.sellarex.KicauBurungLengkap.AudioCache.action.SAVE_CACHE")) {
                filename = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME");
                // An empty or missing filename falls back to the current file. If there is no
                // current file either, the name stays empty and startSaver ignores the request.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE intent always writes
                // the map.
                if (!intent.getBooleanExtra("com.sellarex.KicauBurungLengkap.extra.ONLY_IF_CHANGED", false)) {
                    saveAlways = true;
                }
                if (saveAlways || isDirty()) {
                    saveFile(filename);
                }
            } else if (action.equals("com.sellarex.KicauBurungLengkap.AudioCache.action.LOAD_CACHE")) {
                filename = intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // Like SAVE_CACHE, a missing name means reloading the current file. An empty
                // result is ignored by startLoader.
                startLoader(filename);
            } else if (action.equals("com.sellarex.KicauBurungLengkap.AudioCache.action.SET_ITEM")) {
                // SET_ITEM needs no handling here
            } else if (action.equals("com.sellarex.KicauBurungLengkap.AudioCache.action.DOWNLOAD")) {
                // A missing OVERWRITE or AUTOPLAY extra counts as false, and a missing autoplay
                // intent is passed as null.
                download(intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI"), intent.getBooleanExtra("com.sellarex.KicauBurungLengkap.extra.OVERWRITE", false), intent.getBooleanExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", false), intent.getParcelableExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.sellarex.KicauBurungLengkap.AudioCache.action.DELETE")) {
                deleteItem(intent.getStringExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI"));
            }
        }
        // If the system kills the service, it is not recreated until a new
        // start request arrives, so intent is never null here.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Default capacity of a new cache map
     */
    static int defaultCacheSize() {
        return 1024;
    }

    private boolean isDirty() {
        // For example, a change at time 1000 after a save at 900 is dirty. Once the saver reports
        // at 1200, the map is clean. Equal times count as clean.
        return this.lastChangeTime > this.lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // The channel id must match the one created in onCreate. The builder is ongoing and
            // alerts only once, so repeated progress updates do not sound again.
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void showForeground(Notification notification) {
        // Each call counts one more pending download. Reusing the same notification id means later
        // calls replace the notification rather than adding another.
        this.pendingCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveIfChanged() {
        if (isDirty()) {
            // The map is saved under the current filename. With no current file, startSaver
            // ignores the request and the map stays dirty.
            this.startSaver(this.currentFilename, this.currentCache);
        }
    }

    public final void cancelDownload(String uri) {
        if (this.currentCache != null && uri != null && uri.length() > 0) {
            CacheState status = this.currentCache.getItemStatus(uri);
            // Only queued or running downloads are cancelled. The downloader's CANCELLED broadcast
            // then does the status change and pendingCount bookkeeping in FileDownloaderReceiver.
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.sellarex.KicauBurungLengkap.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Tandai untuk menggabungkan lalu menghapus cache filename tertentu
     */
    public final void mergeAndDelete(String filename) {
        // filename must not be null. Empty names, names already recorded as not found, and the
        // current file are skipped. The outcome arrives at AudioCacheLoaderReceiver with
        // MERGE_AND_DELETE set.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(this.currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME", filename);
            intent.putExtra("com.sellarex.KicauBurungLengkap.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Mengganti cache aktif ke filename baru
     * Cache sebelumnya didaftarkan ke registry dan disimpan lebih dulu
     */
    public final void selectFile(String filename) {
        // A null filename must not be passed. There are three cases. Selecting the current name
        // does nothing. With no file selected yet, the in-memory map is kept and the file is
        // loaded into it. Otherwise the old map is registered and saved under its name, then a
        // fresh or registered map is used for the new name.
        if (filename.length() > 0) {
            if (this.currentCache != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                persistCurrent();
            }
            // This is also reached when currentCache is null, in which case a new map is created
            // or a registered one is adopted.
            setCurrentFile(filename, false);
        }
    }

    private void broadcastStatusChange(CacheState status, String uri) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.sellarex.KicauBurungLengkap.AudioCache.broadcast.STATUS_CHANGE");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, so receivers can map it back with CacheState.valueOf.
        // status must not be null.
        broadCast.putExtra("com.sellarex.KicauBurungLengkap.extra.STATUS", status.name());
        broadCast.putExtra("com.sellarex.KicauBurungLengkap.extra.FILE", uri);
        this.broadcastManager.sendBroadcast(broadCast);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.sellarex.KicauBurungLengkap.AudioCache.broadcast.ERROR");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra("com.sellarex.KicauBurungLengkap.extra.ERROR_MESSAGE", message);
        broadCast.putExtra("com.sellarex.KicauBurungLengkap.extra.FILE", uri);
        this.broadcastManager.sendBroadcast(broadCast);
    }

    final void broadcastError() {
        Intent broadCast = new Intent();
        broadCast.setAction("com.sellarex.KicauBurungLengkap.AudioCache.broadcast.ERROR");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty FILE, so receivers cannot tie it to an item.
        broadCast.putExtra("com.sellarex.KicauBurungLengkap.extra.FILE", "");
        this.broadcastManager.sendBroadcast(broadCast);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.sellarex.KicauBurungLengkap.AudioCache.broadcast.DELETED");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", uri);
        broadCast.putExtra("com.sellarex.KicauBurungLengkap.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(broadCast);
    }

    void broadcastSaved(String filename) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.sellarex.KicauBurungLengkap.AudioCache.broadcast.SAVED");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadCast);
    }

    /**
     * This is sent by download() when the file is already on disk and no download is started.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.sellarex.KicauBurungLengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", uri);
        broadCast.putExtra("com.sellarex.KicauBurungLengkap.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(broadCast);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.sellarex.KicauBurungLengkap.AudioCache.broadcast.DOWNLOADED");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", uri);
        broadCast.putExtra("com.sellarex.KicauBurungLengkap.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(broadCast);
    }

    void broadcastDownloading(String uri, String path) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.sellarex.KicauBurungLengkap.AudioCache.broadcast.DOWNLOADING");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", uri);
        broadCast.putExtra("com.sellarex.KicauBurungLengkap.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(broadCast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.sellarex.KicauBurungLengkap.AudioCache.broadcast.CANCELLED");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadCast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadCast = new Intent();
        broadCast.setAction("com.sellarex.KicauBurungLengkap.AudioCache.broadcast.LOADED");
        broadCast.addCategory(Intent.CATEGORY_DEFAULT);
        broadCast.putExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadCast);
    }

    final boolean isDownloading(String uri) {
        // A null set, which is the state whenever nothing is tracked, and a null URI both give
        // false.
        return this.downloadingKeys != null && uri != null && this.downloadingKeys.contains(uri);
    }

    private void addDownloading(String uri) {
        if (this.downloadingKeys == null) {
            // ArraySet is created lazily and dropped again by the receivers when it empties, so
            // tracking costs nothing while idle. Adding a URI that is already present changes
            // nothing.
            this.downloadingKeys = new ArraySet<>();
        }
        this.downloadingKeys.add(uri);
    }

    private static boolean isNotFound(Context context, String filename) {
        // An empty or missing name is never treated as not found.
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        // Flags live in the private preferences file "AudioCacheService" under "notfound_" plus
        // the cache filename. For example, "birds.cache" is stored under "notfound_birds.cache".
        return prefs != null && prefs.getBoolean("notfound_" + filename, false);
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes asynchronously, but later reads through the same
                    // SharedPreferences see the value at once.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Pasang ke registry, jika filename tidak ada, maka tidak akan dipasang
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // An empty or null filename leaves the registry untouched. A null cache removes the name's
        // entry, for example registerCache("a", null) drops "a".
        if (!(filename == null || filename.length() <= 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                cacheRegistry.put(filename, cache);
                return;
            }
            cacheRegistry.remove(filename);
        }
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // A second save of the name already being saved is refused. A save of a different name
        // replaces savingFilename, so results for the earlier name are then ignored by the saver
        // receiver.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename, so the map is placed in the static registry,
            // where getCache can find it by that name.
            registerCache(filename, cache);
            intent.putExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME", filename);
            this.savingFilename = filename;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    public final boolean queueDownload(String uri) {
        // This queues a plain download: the cache check is applied, and there is no overwrite and
        // no autoplay.
        return download(uri, false, false, null);
    }

    public final boolean download(String uri,
                            boolean overwrite,
                            boolean autoplay,
                            PendingIntent autoplayIntent) {
        // A URI already being downloaded reports success without starting a second download.
        if (isDownloading(uri)) {
            return true;
        }
        if (this.currentCache != null && uri != null && uri.length() > 0) {
            // When the item is cached and its file still exists, it is marked READY and reported
            // as already cached. If the file has vanished, the download goes ahead.
            if (!overwrite && this.currentCache.isCached(uri)) {
                String filePath = this.currentCache.getFilePath(uri);
                if (new File(filePath).exists()) {
                    this.currentCache.setItemStatus(uri, CacheState.READY);
                    broadcastAlreadyInCache(uri, filePath);
                    return true;
                }
            }
            // Without a network, the method returns false and the item's status is left unchanged.
            if (NetworkState.isAvailable()) {
                this.currentCache.setItemStatus(uri, CacheState.QUEUED);
                File directory = new File(this.currentCache.getCacheDir());
                directory.mkdirs();
                // The allocated path is stored on the item, and the TO_PATH extra below reads it
                // back through getFilePath.
                String filePath = this.currentCache.allocatePath(uri);
                this.currentCache.setItemPath(uri, filePath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.TO_PATH", this.currentCache.getFilePath(uri));
                downloadIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                downloadIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    downloadIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only bypasses the already-cached check above. The
                // downloader is always sent false.
                downloadIntent.putExtra("com.sellarex.KicauBurungLengkap.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.sellarex.KicauBurungLengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // create default notification
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                // The URI is tracked only after the service start request is sent. A later
                // DOWNLOADING broadcast adds it again, which the set ignores.
                addDownloading(uri);
                return true;
            }
        }
        return false;
    }

    public final void setItemProgress(String uri, int position) {
        // These item setters do nothing once onDestroy has cleared currentCache.
        if (this.currentCache != null) {
            this.currentCache.setItemProgress(uri, position);
        }
    }

    public final void setProgressWithStatus(String uri, int value, CacheState status) {
        if (this.currentCache != null) {
            this.currentCache.setProgressWithStatus(uri, value, status);
        }
    }

    public final void setItemFlag(String uri, boolean flag) {
        if (this.currentCache != null) {
            this.currentCache.setItemFlag(uri, flag);
        }
    }

    public final void setItemStatus(String uri, CacheState status) {
        if (this.currentCache != null) {
            this.currentCache.setItemStatus(uri, status);
        }
    }

    private void persistCurrent() {
        // Registering first lets the saver find the old map by name, even after currentCache has
        // moved to another map.
        registerCache(this.currentFilename, this.currentCache);
        saveFile(this.currentFilename);
    }

    private void saveFile(String filename) {
        startSaver(filename, this.currentCache);
    }

    /**
     * With loadCache true, an existing registered map absorbs the in-memory map, so items added
     * before the load finished are kept. With no registered map, the in-memory map (a new one
     * when loadCache is false) is registered and the loader started; its LOADED broadcast later
     * returns here with loadCache true, and the loaded map absorbs it.
     */
    private void setCurrentFile(String filename, boolean loadCache) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // loadCache false means the previous map, already saved under its own name, is not
            // carried into the new file, so a fresh map is used.
            if (!loadCache || this.currentCache == null) {
                this.currentCache = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
            }
            this.currentCache.statusListener = this.statusBroadcaster;
            registerCache(filename, this.currentCache);
            // startLoader skips the call when this name is already loading, so repeated selects do
            // not start duplicate loads.
            startLoader(filename);
        } else {
            cache.deleteCallback = this.deleteCallback;
            cache.statusListener = this.statusBroadcaster;
            if (loadCache && this.currentCache != null && cache != this.currentCache) {
                cache.mergeFrom(this.currentCache);
            }
            this.currentCache = cache;
        }
        // currentFilename is set before any loader broadcast can be handled, so
        // AudioCacheLoaderReceiver finds the name it expects.
        this.currentFilename = filename;
    }

    final void startLoader(String filename) {
        // Only one load per name runs at a time. A load of a different name replaces
        // loadingFilename, so results of the earlier load are then ignored.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.sellarex.KicauBurungLengkap.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty name, before any map is registered, or when the name has no
        // entry.
        return (filename == null || filename.length() <= 0 || cacheRegistry == null) ? null : cacheRegistry.get(filename);
    }

    public final CacheItem getItem(String uri) {
        // Without a map, a CacheItem.empty() value is returned instead of null.
        return this.currentCache != null ? this.currentCache.getItem(uri) : CacheItem.empty();
    }

    public final boolean containsItem(String uri) {
        return this.currentCache != null && this.currentCache.containsItem(uri);
    }

    public final boolean isCached(String uri) {
        return this.currentCache != null && this.currentCache.isCached(uri);
    }

    public final String getFilePath(String uri) {
        return this.currentCache != null ? this.currentCache.getFilePath(uri) : "";
    }

    public final String getItemPath(String uri) {
        return this.currentCache != null ? this.currentCache.getItemPath(uri) : "";
    }

    public final boolean deleteItem(final String uri) {
        // Deletion is accepted only with a map, a non-empty URI, an available network and a cached
        // item. Otherwise it returns false.
        if (!(this.currentCache == null || uri == null || uri.length() <= 0 || !NetworkState.isAvailable() || !this.currentCache.isCached(uri))) {
            // The map is captured, so the callback updates the map that owned the file, even if
            // selectFile switches currentCache before the deletion ends.
            final AudioCacheMap cache = this.currentCache;
            final String filePath = cache.getFilePath(uri);
            if (filePath != null && filePath.length() > 0) {
                // If the file is already gone, the item is reset at once and no DELETED broadcast
                // is sent.
                if (!new File(filePath).exists()) {
                    this.currentCache.setItemFlag(uri, false);
                    this.currentCache.setItemStatus(uri, CacheState.READY);
                } else {
                    new FileDeleteTask(new DeleteCallback() {
                        @Override
                        public final void onComplete(boolean result) {
                            if (result) {
                                cache.setItemFlag(uri, false);
                                cache.setItemStatus(uri, CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(uri, filePath);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(filePath);
                }
            }
            // True means the request was accepted. An asynchronous deletion can still fail later,
            // which is reported by error broadcast.
            return true;
        }
        return false;
    }

    public final String getCacheDirPath() {
        // Returns an empty string when there is no current map.
        return this.currentCache != null ? this.currentCache.getCacheDir() : "";
    }
}
