/*
 * Holds one parsed status of a live stream, built by StreamInfoTask from the page's seven fields,
 * plus one shared instance that means no status.
 */
package com.sellarex.KicauBurungLengkap;

/**
 * The status of a live stream as its server's status page gives it: on-air title, online flag,
 * listener counts and bitrate. {@link #empty()} stands for "no status"; the screens test for it by
 * reference.
 */
public class TrackMetadata {

    /**
     * All zeros with an empty title. A parsed page of zeros is still a different instance, so it
     * is never taken for no status.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is on air. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String streamTitle;

    /** The arguments come in the order of the status page's fields. */
    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as empty, which keeps getStreamTitle from ever returning null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /** The marker for "no status": always the same instance. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title now on air; empty, never null, when there is none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
