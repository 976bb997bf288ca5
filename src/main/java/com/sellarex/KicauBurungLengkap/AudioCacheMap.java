/*
 * Keeps each track's cache record (cached flag, file name, state, progress) in an access-ordered
 * LinkedHashMap, so iteration order is also eviction order, least recently used first. Lookups
 * through get refresh recency; a put past capacity triggers removeEldestEntry, which schedules
 * deletion of the evicted item's file and reports it to deleteCallback. State changes reach
 * statusListener outside the lock. load and save turn the map into a JSON object with an items
 * array written in iteration order, so reading it back restores the same order.
 */
package com.sellarex.KicauBurungLengkap;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.sellarex.KicauBurungLengkap.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache of one cache file: remote track url → {@link CacheItem}, at most capacity items.
 * The least recently used item goes first when the map is full, and its file is deleted. The map
 * is read and written by the service on the main thread and by the worker services on theirs,
 * hence the synchronized members.
 */
public class AudioCacheMap {

    /**
     * Told of the deletion of an evicted item's file.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String uri, String file, boolean ok);
    }

    /** Sentinel for "no map"; AudioCacheService replaces it by a real one. */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /** Null while no service listens (AudioCacheService detaches it in onDestroy). */
    public FileDeleteListener deleteCallback;
    /** Told of every status change; null while no service listens. */
    public CacheStatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, FileDeleteListener deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        // Access order: every lookup makes an item the most recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by put after each new key is inserted; with capacity 2, a third distinct
                // url makes size 3, so the eldest is evicted and 2 remain. At most one entry goes
                // per put.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(final String uri, CacheItem item) {
        // An item without a file name resolves to an empty path and is dropped with no deletion
        // and no report.
        final String path = resolve(item.fileName);
        if (path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean result) {
                    // deleteCallback is read when the deletion completes, not when it starts, so a
                    // listener detached in the meantime is not called.
                    FileDeleteListener listener = deleteCallback;
                    if (listener != null) {
                        listener.onFileDeleted(uri, path, result);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Takes in every item of other; where both hold a url, the item of other wins, since the
     * callers merge the map in use into one loaded from a file.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Entries are copied under other's lock and inserted under this one, so the two locks are
        // never held together.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Each put makes the key the most recently used here, following other's order, and
                // once capacity is passed it can evict this map's eldest items and delete their
                // files.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized boolean containsItem(String uri) {
        // containsKey does not count as an access, so unlike getItem it leaves the eviction order
        // alone.
        return items.containsKey(uri);
    }

    /**
     * The item of uri, or {@link CacheItem#empty()} when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        // get counts as an access, so getItem and everything built on it (isCached, getItemStatus,
        // getItemPath) moves the item to the most recent end.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized CacheState getItemStatus(String uri) {
        return getItem(uri).state;
    }

    /** The item of uri, added when missing. */
    private CacheItem obtain(String uri) {
        // Callers hold the lock; a newly added item counts against capacity and may evict the
        // eldest.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Sets the state, adding the item when missing; a change is reported to statusListener.
     */
    public void setItemStatus(String uri, CacheState status) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            // A repeated status is a no-op and sends no notification.
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        // Called outside the lock: the listener broadcasts and may call back into the map.
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setItemFlag(String uri, boolean flag) {
        obtain(uri).cached = flag;
    }

    public synchronized void setItemProgress(String uri, int position) {
        obtain(uri).progress = position;
    }

    public void setProgressWithStatus(String uri, int position, CacheState status) {
        // Progress is stored before the status, so a listener told of the new status already finds
        // the new progress.
        setItemProgress(uri, position);
        setItemStatus(uri, status);
    }

    /**
     * The full path of the file of item key. Any other argument is taken for a stored file name or
     * path (the screens pass {@link CacheItem#fileName}) and resolved against the cache folder.
     */
    public synchronized String getFilePath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = items.get(key);
        // A key holding file name "x.mp3" gives the cache folder path plus "/x.mp3"; an unknown
        // key "y.mp3" is itself resolved the same way, and an absolute path comes back unchanged.
        return resolve(item != null ? item.fileName : key);
    }

    /** The file name stored for uri, as stored; "" when none. */
    public synchronized String getItemPath(String uri) {
        return getItem(uri).fileName;
    }

    public synchronized void setItemPath(String uri, String path) {
        obtain(uri).fileName = path;
    }

    /**
     * A path in the cache folder for the file of uri: its last segment, prefixed by the url's
     * hash so that equal names from different urls do not meet.
     */
    public String allocatePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // A last segment "song (1).mp3" becomes "song__1_.mp3"; a url without a path segment
        // yields an empty name, leaving only the hash and the underscore.
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // Only the path is built; no file or folder is created here.
        return new File(getCacheDir(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /**
     * The folder of the cached files, "audio" in the app's cache folder; "" without an
     * application. The map holds no Context (the service builds one before it has its own), so it
     * reaches the application itself.
     */
    public String getCacheDir() {
        Application application = NetworkState.currentApplication();
        return application == null ? "" : new File(application.getCacheDir(), "audio").getPath();
    }

    private String resolve(String name) {
        if (name == null || name.length() == 0) {
            return "";
        }
        // Absolute names, such as allocatePath returns, are kept; relative ones are taken as
        // inside the cache folder.
        return new File(name).isAbsolute() ? name : new File(getCacheDir(), name).getPath();
    }

    /**
     * Reads the map saved in the app's files folder under filename.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The whole file is read before decoding, so multi-byte UTF-8 characters are never split
        // across buffer reads.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A missing file makes openFileInput throw FileNotFoundException, which load passes on so
        // callers can tell a missing file from a bad one.
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // Capacity comes from the current default, not the file; a file with more items than that
        // loses its oldest ones during the puts below, and with no deleteCallback those deletions
        // go unreported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.cached = object.getBoolean("cached");
                // fileName is optional and defaults to an empty string; every other field must be
                // present or the load fails.
                item.fileName = object.optString("fileName");
                // An unknown state name makes valueOf throw IllegalArgumentException, caught below
                // with the JSON errors.
                item.state = CacheState.valueOf(object.getString("state"));
                item.progress = object.getInt("progress");
                // Writing to items directly skips obtain and statusListener; the file lists least
                // recent first, so insertion rebuilds the saved order.
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache file " + filename, e);
        }
        return map;
    }

    /**
     * Writes the map to the app's files folder under filename, least recently used item first.
     */
    void save(Context context, String filename) throws IOException {
        String text;
        try {
            JSONArray array = new JSONArray();
            // Iteration is not an access, so saving leaves the order unchanged; only the snapshot
            // into JSON happens under the lock, not the file write.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("cached", item.cached)
                        .put("fileName", item.fileName).put("state", item.state.name())
                        .put("progress", item.progress));
                }
            }
            text = new JSONObject().put("items", array).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
