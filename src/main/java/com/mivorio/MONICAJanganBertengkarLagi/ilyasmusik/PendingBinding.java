/*
 * Declares the callback through which cache item status changes reach listeners, by key.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

/**
 * A service that the screens bind to for cache items, and that reports their changes.
 */
public interface PendingBinding {

    interface CacheItemListener {
        void onStatusChange(String key, CacheItem.Status status);
    }
}
