/*
 * Singleton that exposes a hold duration in milliseconds. The first getHoldMillis call reads a
 * debug property, converts it with parseHoldMillis and caches the result for the rest of the
 * process. Later changes to the property are never seen. A failed read or an unusable value yields
 * 0 rather than an exception.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold;

import androidx.compose.runtime.internal.StabilityInferred;

import co.touchlab.kermit.Logger;
import co.touchlab.kermit.Severity;

import com.yy.myuko.core.platform.LoggerKt;
import com.yy.myuko.shared.presentation.navigation.NavReentryDebugModeKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

@StabilityInferred(parameters = 0)
public final class HomeSkeletonDebug {
    /**
     * LazyKt.lazy with no mode is synchronized, so the initializer runs at most once even when
     * threads race on the first call.
     */
    private static final Lazy holdMillis$delegate;
    public static final HomeSkeletonDebug INSTANCE = new HomeSkeletonDebug();
    public static final int $stable = 8;

    private HomeSkeletonDebug() {
    }

    static {
        Lazy lazy;
        // Reads the debug property once and logs a non-blank value.
        lazy = LazyKt.lazy(() -> {
            String raw;
            // Any Throwable from the read leaves raw null, so the hold falls back to 0 instead of
            // throwing.
            try {
                raw = NavReentryDebugModeKt.readNavReentryDebugProperty("");
            } catch (Throwable e) {
                raw = null;
            }
            HomeSkeletonDebug homeSkeletonDebug = HomeSkeletonDebug.INSTANCE;
            long parseHoldMillis = homeSkeletonDebug.parseHoldMillis(raw);
            // The log line fires for any non-blank raw text, including text that parses to 0, so
            // an out-of-range value shows up next to its raw form.
            if (raw != null && !StringsKt.isBlank(raw)) {
                Logger logger = LoggerKt.logger("HomeSkeletonDebug");
                String tag = logger.getTag();
                Severity severity = Severity.Info;
                // The message string is built only if Info passes the logger's minimum severity.
                if (logger.getConfig().getMinSeverity().compareTo(severity) <= 0) {
                    logger.processLog(severity, tag, null, "home_skeleton_hold millis=" + parseHoldMillis + " raw=" + raw);
                }
            }
            return Long.valueOf(parseHoldMillis);
        });
        holdMillis$delegate = lazy;
    }

    public final long getHoldMillis() {
        // Triggers the one-time initializer on first use, then unboxes the cached Long.
        return ((Number) holdMillis$delegate.getValue()).longValue();
    }

    // Whole seconds from 1 to 60 become milliseconds; anything else is 0.
    public final long parseHoldMillis(String raw) {
        Long longOrNull;
        // Surrounding whitespace is trimmed before parsing. " 5 " gives 5000, while "1.5", "abc",
        // "0", "-3" and "61" all give 0, as does null.
        if (raw != null && (longOrNull = StringsKt.toLongOrNull(StringsKt.trim((CharSequence) raw).toString())) != null) {
            long longValue = longOrNull.longValue();
            // The upper bound is exclusive, so 60 is the largest accepted value and gives 60000.
            // No product in this range can overflow a long.
            if (1 <= longValue && longValue < 61) {
                return longValue * 1000;
            }
            return 0L;
        }
        return 0L;
    }
}
