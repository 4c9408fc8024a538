/*
 * Parses a debug token lifetime given in seconds and uses it to pull an expiry earlier. parse
 * turns text into milliseconds, and effectiveExpireAtMs shortens a baseline expiry by that amount.
 * The current value is parsed lazily once from null, so it is null.
 */
package com.yy.myuko.shared.data.auth;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

@StabilityInferred(parameters = 0)
public final class AccessTokenDebugTtl {

    public static final AccessTokenDebugTtl INSTANCE = new AccessTokenDebugTtl();

    private AccessTokenDebugTtl() {
    }

    private static final Lazy currentTtlMsDelegate = LazyKt.lazy(() -> computeCurrentTtlMs());

    public final Long parse(final String raw) {
        final String trimmed = raw != null ? StringsKt.trim(raw).toString() : null;
        if (trimmed == null) {
            return null;
        }
        final Long seconds = StringsKt.toLongOrNull(trimmed);
        if (seconds == null) {
            return null;
        }
        final long clamped = seconds.longValue();
        // Only 1 to 1800 seconds is accepted. "90" becomes 90000, while "0", "1801", blank or
        // non-numeric text give null.
        if (1L <= clamped && clamped < 1801L) {
            return clamped * 1000L;
        }
        return null;
    }

    public final long effectiveExpireAtMs(final long baselineExpireAtMs, final Long ttlMs) {
        if (ttlMs == null) {
            return baselineExpireAtMs;
        }
        // Subtracts 1800000 ms, the largest accepted ttl, then adds ttlMs. For example, baseline
        // 5000000 with ttl 60000 gives 3260000. min keeps the result no later than the baseline.
        final long forcedExpire = baselineExpireAtMs - 1800000L + ttlMs.longValue();
        return Math.min(baselineExpireAtMs, forcedExpire);
    }

    public final Long getCurrentTtlMs() {
        return (Long) AccessTokenDebugTtl.currentTtlMsDelegate.getValue();
    }

    private static final Long computeCurrentTtlMs() {
        return INSTANCE.parse(null);
    }
}
