package com.yy.myuko.shared.domain.ad

import com.yy.myuko.shared.presentation.navigation.readNavReentryDebugProperty

/**
 * 冷启动预取时机的读缓存，读一次后固定到本次进程生命周期。
 */
object AdBootPrewarmTiming {
    /**
     * 604800000 ms is 7 days. It is both the default and the upper bound for the cache max age.
     */
    private const val DEFAULT_CACHE_MAX_AGE_MS = 604800000L

    private const val DEFAULT_HOLD_FALLBACK_MS = 15000L

    /**
     * Hold fallback values outside 0.5 s to 60 s are rejected in favour of the default.
     */
    private const val MIN_BOOT_TIMING_MS = 500L

    private const val MAX_BOOT_TIMING_MS = 60000L

    /**
     * Each lazy reads its property once. Later changes to the property are not seen until the
     * process restarts.
     */
    // A failure while reading becomes null, which parseSeconds turns into the default.
    val cacheMaxAgeMs: Long by lazy {
        parseSeconds(runCatching { readNavReentryDebugProperty("") }.getOrNull(), DEFAULT_CACHE_MAX_AGE_MS, 1000L, DEFAULT_CACHE_MAX_AGE_MS)
    }

    val holdFallbackMs: Long by lazy {
        parseSeconds(runCatching { readNavReentryDebugProperty("") }.getOrNull(), DEFAULT_HOLD_FALLBACK_MS, MIN_BOOT_TIMING_MS, MAX_BOOT_TIMING_MS)
    }

    // Parses a seconds value into milliseconds; out-of-range or unparsable input yields the default.
    fun parseSeconds(raw: String?, defaultMs: Long, minMs: Long, maxMs: Long): Long {
        val seconds = raw?.trim()?.toDoubleOrNull() ?: return defaultMs
        // Seconds convert to whole milliseconds, truncating toward zero: "2.5" gives
        // 2500 ms, "0.0004" gives 0 ms. NaN also gives 0 ms.
        val valMs = (seconds * 1000.0).toLong()
        // Out-of-range values fall back to the default rather than being clamped. With
        // the hold bounds, "120" gives 120000 ms, above 60000, so 15000 is returned.
        return if (valMs in minMs..maxMs) valMs else defaultMs
    }
}
