package com.sellarex.KicauBurungLengkap;

/**
 * The type under which the screens hold their connection to {@link AudioCacheService}. It has
 * no members: the screens reach the service's own methods once bound.
 */
public interface CacheConnection {
}
