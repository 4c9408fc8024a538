/*
 * Top-level helpers that let optional debug overrides shorten download timings; a null override
 * leaves each regular value untouched.
 */
package com.yy.myuko.shared.domain.download;

import co.touchlab.kermit.Logger;

import com.yy.myuko.core.platform.LoggerKt;

public final class BatchDownloadDebugTimingsKt {
    private static final Logger batchDownloadDebugTimingsLogger = LoggerKt.logger("BatchDownloadDebugTimings");

    public static final long renewMonitorWaitMillis(long regularWaitMs, Long overrideMs) {
        // The override can only shorten the wait: regular 60000 with override 5000 gives 5000,
        // while override 90000 keeps 60000.
        return overrideMs == null ? regularWaitMs : Math.min(regularWaitMs, overrideMs.longValue());
    }

    public static final long batchExpireAtEpochSeconds(long realExpireAtEpochSeconds, long nowMillis, Long overrideSeconds) {
        // Applies only when a real expiry exists and the override is shorter than the time left:
        // real 1000, now 400000 ms (400 s), override 60 gives 460.
        if (overrideSeconds != null && realExpireAtEpochSeconds > 0 && overrideSeconds.longValue() < realExpireAtEpochSeconds - nowMillis / 1000) {
            return (nowMillis / 1000) + overrideSeconds;
        }
        return realExpireAtEpochSeconds;
    }
}
