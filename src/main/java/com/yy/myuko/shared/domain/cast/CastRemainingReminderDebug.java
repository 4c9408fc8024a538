package com.yy.myuko.shared.domain.cast;

import androidx.compose.runtime.internal.StabilityInferred;

import co.touchlab.kermit.Logger;
import co.touchlab.kermit.Severity;

import com.yy.myuko.core.platform.LoggerKt;
import com.yy.myuko.shared.presentation.navigation.NavReentryDebugMode_androidKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.text.StringsKt;

@StabilityInferred(parameters = 0)
public final class CastRemainingReminderDebug {

    public static final int $stable = 8;

    public static final CastRemainingReminderDebug INSTANCE = new CastRemainingReminderDebug();
    /**
     * Read and parsed once, on the first getThresholdSeconds() call. Later changes to the property
     * are not seen until the process restarts.
     */
    private static final Lazy<Long> thresholdSecondsLazy = LazyKt.lazy(() -> loadThresholdSeconds());

    private CastRemainingReminderDebug() {
    }

    /**
     * Any Throwable from reading the property becomes a failure, which maps to null and so to the
     * default of 600.
     */
    private static final long loadThresholdSeconds() {
        Object result;
        try {
            Result.Companion companion = Result.Companion;
            result = Result.constructor_impl(NavReentryDebugMode_androidKt.readNavReentryDebugProperty(""));
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            result = Result.constructor_impl(ResultKt.createFailure(th));
        }
        String str = (String) (Result.isFailure_impl(result) ? null : result);
        long parse = INSTANCE.parse(str);
        // Logs only when a non-blank raw value was set. It prints the parsed result next to the
        // raw text, so a rejected value shows up as 600.
        if (str != null && !StringsKt.isBlank(str)) {
            Logger logger = LoggerKt.logger("CastDebug");
            String tag = logger.getTag();
            Severity severity = Severity.Info;
            if (logger.getConfig().getMinSeverity().compareTo(severity) <= 0) {
                logger.processLog(severity, tag, null, "cast_remaining_reminder_threshold seconds=" + parse + " raw=" + str + " default=" + 600);
            }
        }
        return parse;
    }

    public final long getThresholdSeconds() {
        return ((Number) thresholdSecondsLazy.getValue()).longValue();
    }

    /**
     * Accepts a trimmed whole number from 60 to 86400 seconds. Null, non-numeric or out-of-range
     * input yields 600. For example, " 120 " gives 120, "30" gives 600 and "86401" gives 600.
     */
    public final long parse(String raw) {
        Long longOrNull;
        if (raw == null || (longOrNull = StringsKt.toLongOrNull(StringsKt.trim(raw).toString())) == null) {
            return 600L;
        }
        long longValue = longOrNull.longValue();
        // The upper bound is exclusive, so 86400 seconds (one day) is the largest value kept.
        if (60 > longValue || longValue >= 86401) {
            longOrNull = null;
        }
        if (longOrNull != null) {
            return longOrNull.longValue();
        }
        return 600L;
    }
}
