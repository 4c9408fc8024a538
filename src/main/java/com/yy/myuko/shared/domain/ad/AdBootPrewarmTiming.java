/*
 * Holds two cold-start timing values that are each read once per process through a Kotlin lazy
 * delegate. Each value comes from a debug property string in seconds, which parseSeconds turns
 * into milliseconds and checks against a per-value range. A failed read, an unparsable string or
 * an out-of-range value falls back to that value's default.
 */
package com.yy.myuko.shared.domain.ad;

import androidx.compose.runtime.internal.StabilityInferred;

import com.yy.myuko.shared.presentation.navigation.NavReentryDebugMode_androidKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * 冷启动预取时机的读缓存，读一次后固定到本次进程生命周期。
 */
@StabilityInferred(parameters = 0)
public final class AdBootPrewarmTiming {
    public static final AdBootPrewarmTiming INSTANCE = new AdBootPrewarmTiming();

    /**
     * Seven days in milliseconds (7 × 24 × 3600 × 1000).
     */
    private static final long DEFAULT_CACHE_MAX_AGE_MS = 604800000L;

    private static final long DEFAULT_HOLD_FALLBACK_MS = 15000L;

    /**
     * Lower and upper bounds (0.5 s and 60 s) that the hold fallback value must fall within.
     */
    private static final long MIN_BOOT_TIMING_MS = 500L;

    private static final long MAX_BOOT_TIMING_MS = 60000L;

    /**
     * Cache max age accepts 1 000 ms up to 604 800 000 ms and defaults to the upper bound.
     */
    private static final Lazy cacheMaxAgeMsLazy = LazyKt.lazy(new Function0<Long>() {
        public final Long invoke() {
            Object runCatching;
            try {
                runCatching = Result.constructor_impl(NavReentryDebugMode_androidKt.readNavReentryDebugProperty(""));
            } catch (Throwable e) {
                // Any exception from the property read becomes a failure, which is passed on as
                // null and yields the default.
                runCatching = Result.constructor_impl(ResultKt.createFailure(e));
            }
            return INSTANCE.parseSeconds((String) (Result.isFailure_impl(runCatching) ? null : runCatching),
                    DEFAULT_CACHE_MAX_AGE_MS, 1000L, DEFAULT_CACHE_MAX_AGE_MS);
        }
    });

    /**
     * Hold fallback accepts 500 to 60 000 ms and defaults to 15 000 ms.
     */
    private static final Lazy holdFallbackMsLazy = LazyKt.lazy(new Function0<Long>() {
        public final Long invoke() {
            Object runCatching;
            try {
                runCatching = Result.constructor_impl(NavReentryDebugMode_androidKt.readNavReentryDebugProperty(""));
            } catch (Throwable e) {
                runCatching = Result.constructor_impl(ResultKt.createFailure(e));
            }
            return INSTANCE.parseSeconds((String) (Result.isFailure_impl(runCatching) ? null : runCatching),
                    DEFAULT_HOLD_FALLBACK_MS, MIN_BOOT_TIMING_MS, MAX_BOOT_TIMING_MS);
        }
    });

    private AdBootPrewarmTiming() {}

    // Parses a seconds value into milliseconds; out-of-range or unparsable input yields the default.
    public final long parseSeconds(String raw, long defaultMs, long minMs, long maxMs) {
        String trimmed;
        if (raw != null) {
            trimmed = StringsKt.trim(raw).toString();
            if (trimmed != null) {
                Double seconds = StringsKt.toDoubleOrNull(trimmed);
                if (seconds != null) {
                    // The cast truncates toward zero, so "2.5" gives 2 500 ms and "0.4999" gives
                    // 499 ms. NaN casts to 0 and infinity to Long.MAX_VALUE, and both then fail
                    // the range check.
                    long valMs = (long) (seconds.doubleValue() * 1000.0);
                    // Out-of-range values are replaced by the default, not clamped, so "90" for
                    // the hold fallback gives 90 000 ms and then 15 000 ms.
                    return minMs <= valMs && valMs <= maxMs ? valMs : defaultMs;
                }
            }
        }
        return defaultMs;
    }

    /**
     * The first call triggers the property read, and later calls return the same cached value for
     * the rest of the process.
     */
    public final long getCacheMaxAgeMs() {
        return ((Number) cacheMaxAgeMsLazy.getValue()).longValue();
    }

    public final long getHoldFallbackMs() {
        return ((Number) holdFallbackMsLazy.getValue()).longValue();
    }
}
