/*
 * Keeps per-tag preload start times in a state flow map and lets callers wait for a preload
 * result: markStartedIfAbsent adds a tag, markFinished removes it, and awaitLoaded polls while the
 * tag is present.
 */
package com.yy.myuko.shared.presentation.screen.episode

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** 按 tag 记录预取开始时刻，用于判断预取是否仍在进行中及已进行多久 */
class PreloadInFlightTracker(private val now: () -> Long) {
    private val startedAt = MutableStateFlow<Map<String, Long>>(emptyMap())

    fun markStartedIfAbsent(tag: String) {
        val ts = now()
        // An existing start time is kept, so a repeated start does not reset the elapsed time.
        startedAt.update { if (tag in it) it else it + (tag to ts) }
    }

    fun markFinished(tag: String) {
        startedAt.update { it - tag }
    }

    /**
     * Null for an untracked tag; started at 1000 with now at 1300 gives 300.
     */
    fun inFlightForMs(tag: String): Long? = startedAt.value[tag]?.let { now() - it }

    fun isInFlight(tag: String): Boolean = tag in startedAt.value

    /** 委托 awaitInFlightPreloadLoaded，以本追踪器判断 tag 是否仍在预取中 */
    suspend fun <T> awaitLoaded(tag: String, timeoutMillis: Long, load: () -> T?): T? =
        awaitInFlightPreloadLoaded(isInFlight = { isInFlight(tag) }, load = load, timeoutMillis = timeoutMillis)
}

/**
 * 等待进行中的预取落地：每 [pollMillis] 取一次 [load]，取到或预取已不在进行中即返回该次结果，
 * 超过 [timeoutMillis] 返回 null。
 */
internal suspend fun <T> awaitInFlightPreloadLoaded(
    isInFlight: () -> Boolean,
    load: () -> T?,
    timeoutMillis: Long,
    pollMillis: Long = 50L,
): T? = withTimeoutOrNull(timeoutMillis) {
    var loaded = load()
    // Ends once load returns a value or the preload is no longer in flight; that last load result
    // is returned, even if null.
    while (loaded == null && isInFlight()) {
        delay(pollMillis)
        loaded = load()
    }
    loaded
}
