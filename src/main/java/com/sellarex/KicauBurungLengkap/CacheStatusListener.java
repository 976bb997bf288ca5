/*
 * Callback receiving a changed item's key and its new CacheState.
 */
package com.sellarex.KicauBurungLengkap;

/**
 * Told of every status change of an item in an {@link AudioCacheMap}.
 */
public interface CacheStatusListener {

    void onStatusChanged(String key, CacheItem.CacheState status);
}
