/*
 * A mutable per-track record of cache flag, file path, CacheState and saved play position, with
 * one shared empty instance for lookups that find nothing.
 */
package com.sellarex.KicauBurungLengkap;

/**
 * One entry of an {@link AudioCacheMap}: the state of a remote track and the file it is cached in.
 */
public class CacheItem {

    /**
     * Where a track stands in the cache. The names are persisted and broadcast (STATUS extra), so
     * they must not change.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Shared null object: the readers only read it. */
    private static final CacheItem EMPTY = new CacheItem();

    /** True while the file is cached and shown as such. */
    public boolean cached;
    /** The stored file's path ("" before a path is allocated). */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** The saved play position in milliseconds. */
    public int progress;

    /**
     * The item read when there is no map or no entry: not cached, no file, state NONE.
     */
    public static CacheItem empty() {
        // Every caller gets this same instance, so writing any of its fields would change what all
        // later empty() reads return.
        return EMPTY;
    }
}
