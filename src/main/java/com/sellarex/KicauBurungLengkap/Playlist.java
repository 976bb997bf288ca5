/*
 * Keeps a screen's tracks with a cursor and a separate play order of indices, which advance() and
 * previous() step through according to the repeat and shuffle modes. PlaylistLoader keeps one list
 * in a JSON file and must run load() before getPlaylist(). PlaylistExpander builds a list from
 * resource string arrays, fetching and parsing M3U entries; build() follows expand() or
 * withResources(). Both helpers check cancel flags set from another thread between units of work,
 * so a cancel stops them at the next line, buffer or entry rather than at once.
 */
package com.sellarex.KicauBurungLengkap;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its cursor, play order and modes. The items keep their order
 * (the screens' rows follow it); shuffling reorders only the play order that advance() and
 * previous() walk.
 */
public class Playlist {

    /**
     * On completion OFF stops after the last track, ONE_TRACK keeps the current one and ALL_TRACKS
     * wraps to the first; see advance().
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SEQUENTIAL treats the cursor as its own play-order position; SHUFFLE looks the cursor up in
     * the order list.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the cursor moves: a user's next, or the end of the current track, where the repeat
     * mode decides.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * "AudioNNN/playlist_K": names the list for the screens and the services.
     */
    public String id;
    /**
     * The class name of the screen that owns the list.
     */
    public String title;
    /**
     * The folder under assets/ that holds the list's bundled files.
     */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * An index into items; it is not range-checked when set, and getCurrentItem() gives null when
     * it falls outside.
     */
    public int currentIndex;
    /**
     * The saved position in the current track, in milliseconds.
     */
    public int currentPosition;

    /**
     * Items and order grow together in add(), which gives order one entry per item.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * The play order: indices into items.
     */
    final List<Integer> order = new ArrayList<>();

    /**
     * One generator shared by the shuffles of all lists.
     */
    private static final Random random = new Random();

    /**
     * Hook run before a screen reconciles its list with the service's; nothing needs preparing.
     */
    public static void prepare() {
    }

    /**
     * True when some entry of the arrays is a playlist (an M3U file) that must be expanded at run
     * time: the screen then has its manager load or expand the list instead of building it inline.
     */
    public static boolean isExpandable(Context context, int typesArr, int filesArr) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArr);
        // Only positions present in both arrays are scanned, so a shorter files array caps the
        // search.
        int count = Math.min(types.length, res.getStringArray(filesArr).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    void add(AudioItem item) {
        // The new item's index is appended before the item itself, so a list built by add() alone
        // has the identity order: three adds give order [0, 1, 2].
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    /**
     * The item at the index, or null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check here: an index past the end makes getCurrentItem() null and isPlayable()
     * false for every row.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * True when the index is the current track, the one that pause, stop and reset act on.
     */
    public boolean isPlayable(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * True when the other playlist is the same logical list (same id).
     */
    public boolean matches(Playlist other) {
        // TextUtils.equals counts two null ids as equal, so two lists without ids match.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * True when the other object is this very playlist.
     */
    public boolean sameAs(Object other) {
        return this == other;
    }

    /**
     * True when the other list plays the same items in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // The comparison runs in play order, so the same items in two different shuffles do not
        // match.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            AudioItem mine = items.get(order.get(i));
            AudioItem theirs = other.items.get(other.order.get(i));
            if (!AudioItem.areSame(mine, theirs)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new play order that starts with the current track.
     */
    public void shuffle() {
        Collections.shuffle(order, random);
        // Every index is permuted, then the cursor's index moves to the front. Example: order [0,
        // 1, 2, 3] with cursor 2 may shuffle to [3, 2, 0, 1]; at is 1 and the swap gives [2, 3, 0,
        // 1]. When the cursor is already first (at 0) or absent from the order (at -1), no swap is
        // made.
        int at = order.indexOf(currentIndex);
        if (at > 0) {
            Collections.swap(order, 0, at);
        }
    }

    /**
     * Moves the cursor to the next track in play order (the shuffled one in SHUFFLE mode). A
     * manual advance wraps at the end; at the end of a track ONE_TRACK stays, ALL_TRACKS wraps
     * and OFF stops at the last track.
     *
     * @return false when there is no track to go on with
     */
    public boolean advance(AdvanceReason reason) {
        // An empty list has nothing to move to, and the cursor stays as it is.
        if (items.isEmpty()) {
            return false;
        }
        // On completion in ONE_TRACK mode the cursor and the saved position are both left
        // untouched, so the same track stays current from where it was.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int at = playOrderPosition() + 1;
        // Past the last play-order position, a manual advance and ALL_TRACKS wrap to position 0,
        // while a completed track in OFF mode returns false and leaves the cursor on the last
        // track. Example: three sequential items with cursor 2 give at 3, which is past the end.
        if (at >= order.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            at = 0;
        }
        // Maps the play-order position back to an item index and restarts at 0 ms, so the new
        // track does not inherit the old track's position.
        currentIndex = order.get(at);
        currentPosition = 0;
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order, wrapping at the start.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int at = playOrderPosition() - 1;
        // Example: a cursor at play-order position 0 gives -1, which wraps to the last position,
        // order.size() - 1.
        if (at < 0) {
            at = order.size() - 1;
        }
        currentIndex = order.get(at);
        currentPosition = 0;
    }

    private int playOrderPosition() {
        // In SEQUENTIAL mode the item index itself serves as the play-order position. In SHUFFLE
        // mode the position is found by a linear search, and a cursor missing from the order gives
        // -1, so advance() then lands on position 0.
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            return currentIndex;
        }
        return order.indexOf(currentIndex);
    }

    /**
     * The index of this very item, -1 if absent.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by reference, not equals(), so an equal copy of an item is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when two items share a URL; TextUtils.equals lets a null URL
            // match an item whose URL is null.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The cache key of the item at the index: its URL.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /**
     * Reads and writes one playlist file: JSON in the app's files folder, stamped with the time of
     * its save so that the managers can tell a stale list. load() reads the file and its stamp,
     * getPlaylist() then makes the list. The managers cancel from the main thread through state.
     */
    public static class PlaylistLoader {

        /**
         * A load goes LOADING then LOADED and a save goes SAVING then SAVED; FAILED and CANCELLED
         * can end either one.
         */
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED written by the main thread is seen by the worker thread running
         * load or save, which checks it between buffers.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * Epoch milliseconds of the save.
         */
        public long timestamp;

        /**
         * Only save() reads it; the no-argument constructor leaves it null, so such a loader can
         * load but not save.
         */
        private final Playlist playlist;
        /**
         * Set by load() and read by getPlaylist(), which must therefore follow a successful load.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is no playlist file
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            try {
                // read() returns early once the state is CANCELLED; the partial text is then
                // dropped below without parsing, and the state stays CANCELLED.
                String text = read(context.openFileInput(filename));
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text);
                // A file without a numeric timestamp key throws JSONException here, which is
                // reported as an IOException with state FAILED.
                timestamp = json.getLong("timestamp");
                finish(LoaderState.LOADED);
            } catch (IOException | JSONException e) {
                // A FileNotFoundException from openFileInput is an IOException, so it is rethrown
                // as itself and callers can still tell a missing file from a broken one.
                throw failure(e);
            }
        }

        /**
         * The list that load() read.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                Playlist loaded = new Playlist();
                // Android's org.json drops a key that is put with a null value, so a field that
                // was null at save is absent here and optString's null fallback restores it.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                // valueOf throws IllegalArgumentException for an unknown mode name; the catch
                // below turns it into an IOException and marks the loader FAILED.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.currentPosition = json.getInt("currentPosition");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    // source holds an enum name written by save(), so valueOf is used here rather
                    // than TrackType.of, which the resource arrays go through.
                    AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("source")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    // The file carries no play order, so add() rebuilds the identity order even
                    // when shuffleMode is SHUFFLE, until shuffle() is called.
                    loaded.add(item);
                }
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw failure(e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                // The stamp is taken before the write and is kept both in the file and in this
                // loader, so both report the same time.
                timestamp = System.currentTimeMillis();
                JSONArray items = new JSONArray();
                // Requires the playlist constructor; with the no-argument constructor playlist is
                // null here.
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("source", item.source.name()));
                }
                JSONObject out = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("currentPosition", playlist.currentPosition)
                        .put("timestamp", timestamp).put("items", items);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // Written as UTF-8 to match the decoding in read().
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    // Closed in finally, so a failed write does not leave the stream open; the
                    // IOException still reaches the catch below.
                    file.close();
                }
                finish(LoaderState.SAVED);
            } catch (IOException | JSONException e) {
                throw failure(e);
            }
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /**
         * Ends a load or save, unless the main thread has cancelled it meanwhile.
         */
        private void finish(LoaderState done) {
            // A cancel is never overwritten: a load or save that completes after it keeps
            // CANCELLED.
            if (state != LoaderState.CANCELLED) {
                state = done;
            }
        }

        /**
         * Marks the load or save failed; a file that is no playlist file is an IOException too.
         */
        private IOException failure(Exception e) {
            state = LoaderState.FAILED;
            // JSONException and IllegalArgumentException are wrapped, so callers handle one
            // exception type.
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        private String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel flag is checked before each read, so a cancel stops the loop at the
                // next 8192-byte buffer; read returns -1 at the end of the stream, which also ends
                // the loop.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                // Bytes are decoded only once all of them are collected, so a multi-byte UTF-8
                // character split across two buffers still decodes whole.
                return text.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }

    /**
     * Builds a playlist. The screens make a shell, or a list read inline from the four resource
     * arrays (withResources); the managers expand the arrays, replacing each playlist entry (an
     * M3U file, bundled or remote) by its tracks. Expanding is slow and runs on a manager's worker
     * thread, where cancel() from the main thread stops it.
     */
    public static class PlaylistExpander {

        /**
         * Bundled M3U files are read from the app's assets. The managers make their expander from
         * an id and a title only, so the context is the one the screens' expanders brought: a
         * screen makes its shell with one before it sends EXPAND.
         */
        private static Context appContext;

        /**
         * Becomes the playlist's id, and so its folder under assets/.
         */
        public String name;
        /**
         * The owning screen's class name; becomes the playlist's title.
         */
        public String className;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex;
        public int currentPosition;

        /**
         * Collected by withResources() or expand(), then copied into the playlist by build().
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile, so the main thread sees the worker's progress and the worker
         * sees cancel().
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(Context context) {
            // The static field keeps the application context, which outlives any one screen, and
            // each screen-side construction replaces it.
            appContext = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String title) {
            // With the other constructor name and className stay null, so build() then gives a
            // playlist with null id, title and folder.
            name = id;
            className = title;
        }

        /**
         * Takes the tracks from the four index-aligned string arrays as they are, unexpanded.
         */
        public PlaylistExpander withResources(Context context, int files, int titles, int descs, int types) {
            Resources res = context.getResources();
            String[] fileArray = res.getStringArray(files);
            String[] titleArray = res.getStringArray(titles);
            String[] descArray = res.getStringArray(descs);
            String[] typeArray = res.getStringArray(types);
            // The four arrays are index-aligned and walked by the files array's length, so a
            // shorter title, description or type array throws ArrayIndexOutOfBoundsException.
            // Playlist entries are kept as single PLAYLIST items, and the started and finished
            // flags stay unset, so isPending() remains true.
            for (int i = 0; i < fileArray.length; i++) {
                items.add(new AudioItem(fileArray[i], titleArray[i], descArray[i],
                        AudioItem.TrackType.of(typeArray[i])));
            }
            return this;
        }

        /**
         * Takes the tracks from the arrays, each playlist entry replaced by the entries of its M3U
         * file. A list that cannot be read fails the expansion: build() then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types) {
            // Set first, so isRunning() is true while the loop works and isPending() turns false.
            started = true;
            try {
                // cancel() is checked before each entry; the items added so far stay, but build()
                // returns null once cancelled.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // The playlist entry's own title is dropped, and its description is given
                        // to every track the M3U file yields.
                        addEntries(files[i], descs[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descs[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // Set in finally, so isRunning() turns false even when a runtime exception
                // escapes.
                finished = true;
            }
            return this;
        }

        /**
         * The playlist, with a fresh cursor unless one was copied in; null when the expansion
         * failed or was cancelled.
         */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.title = className;
            // The folder equals the name, so bundled files resolve under assets/<name>, the same
            // folder that addEntries reads the lists from.
            playlist.folder = name;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Copied as given, with no check against the item count.
            playlist.currentIndex = currentIndex;
            playlist.currentPosition = currentPosition;
            for (AudioItem item : items) {
                // add() gives the identity order; a SHUFFLE mode copied above does not shuffle it.
                playlist.add(item);
            }
            return playlist;
        }

        public void cancel() {
            // Only sets the flag, which the loops check between entries and lines; a read blocked
            // on the network ends only when data arrives or its 15-second timeout expires.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isPending() {
            return !started;
        }

        /**
         * Adds the entries of an M3U file: an http(s) location is fetched, any other is a bundled
         * file under the folder. An #EXTINF line titles the entry after it (else its file name
         * does); a relative entry lies beside the list, on its server or in its folder.
         */
        private void addEntries(String location, String description) throws IOException {
            boolean remote = isHttp(location);
            InputStream stream;
            if (remote) {
                URLConnection connection = new URL(location).openConnection();
                // When a timeout expires, SocketTimeoutException, an IOException, is raised and
                // fails the expansion.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                stream = connection.getInputStream();
            } else {
                // Bundled lists are opened relative to the name folder in assets; appContext must
                // have been set by a screen's expander first.
                stream = appContext.getAssets().open(name + "/" + location);
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            try {
                String title = null;
                for (String line; !cancelled && (line = in.readLine()) != null; ) {
                    line = line.trim();
                    // For a line such as #EXTINF:123,Song the title is the text after the first
                    // comma, Song; with no comma the title is null, and the file name is used
                    // instead.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Absolute http(s) entries are kept as they are. On a remote list a
                        // relative entry is resolved against the list's URL, so .../a/list.m3u
                        // with b.mp3 gives .../a/b.mp3. On a bundled list the entry gets the
                        // list's directory, so x/list.m3u with b.mp3 gives x/b.mp3, and a list
                        // path with no slash gives b.mp3 alone.
                        String url = isHttp(line) ? line : remote ? new URL(new URL(location), line).toString()
                                : location.substring(0, location.lastIndexOf('/') + 1) + line;
                        if (TextUtils.isEmpty(title)) {
                            // Example: an entry dir/song.mp3 with no #EXTINF title is titled
                            // song.mp3.
                            title = line.substring(line.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(url, title, description,
                                isHttp(url) ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET));
                        // Cleared so that an #EXTINF title applies only to the one entry after it.
                        title = null;
                    }
                }
            } finally {
                in.close();
            }
        }

        private static boolean isHttp(String location) {
            return location.startsWith("http://") || location.startsWith("https://");
        }
    }
}
