package com.yy.myuko.shared.data.cache

import com.yy.myuko.core.platform.logger

/**
 * Loads a raw response cache's stored entries ahead of the first screens, off the main thread.
 * Each cache is warmed at most once per process.
 */
object AccountSnapshotPrewarm {
    private val log = logger("AccountSnapshotPrewarm")
    private val warmed = HashSet<RawResponseCache>()

    /** Warms the cache [cache] yields; false when there is none or warming failed. */
    fun warmUp(cache: () -> RawResponseCache?): Boolean {
        val target = runCatching { cache() }.getOrNull() ?: return false
        if (!synchronized(warmed) { warmed.add(target) }) return true
        return runCatching { target.warmUp() }
            .onSuccess { log.i { "account_snapshot_warm entries=$it" } }
            .onFailure { synchronized(warmed) { warmed.remove(target) } }
            .isSuccess
    }
}
