package com.sellarex.KicauBurungLengkap;

import android.text.TextUtils;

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

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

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
    public int currentIndex;
    /**
     * The saved position in the current track, in milliseconds.
     */
    public int currentPosition;

    final List<AudioItem> items = new ArrayList<>();
    /**
     * The play order: indices into items.
     */
    final List<Integer> order = new ArrayList<>();

    private static final Random random = new Random();

    /**
     * Hook run before a screen reconciles its list with the service's; nothing needs preparing.
     */
    public static void prepare() {
    }

    void add(AudioItem item) {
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
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int at = playOrderPosition() + 1;
        if (at >= order.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            at = 0;
        }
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
        if (at < 0) {
            at = order.size() - 1;
        }
        currentIndex = order.get(at);
        currentPosition = 0;
    }

    private int playOrderPosition() {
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
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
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
}
