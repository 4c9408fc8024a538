/*
 * Parses a debug renew interval given in whole seconds, keeps it only within 1 to 600, and returns
 * it in milliseconds. A singleton caches one lazily computed value, which comes from parse(null)
 * and so is null.
 */
package com.yy.myuko.shared.domain.download;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.ranges.LongRange;
import kotlin.text.StringsKt;

@StabilityInferred(parameters = 0)
public final class BatchDownloadRenewDebug {
    public static final BatchDownloadRenewDebug INSTANCE = new BatchDownloadRenewDebug();
    /**
     * Bounds are inclusive and checked before multiplying by 1000, so any result lies between 1000
     * and 600000 ms.
     */
    private static final LongRange SECONDS_RANGE = new LongRange(1, 600);
    private static final Lazy currentMsDelegate = LazyKt.lazy(BatchDownloadRenewDebug::computeCurrentMs);
    public static final int $stable = 8;

    private BatchDownloadRenewDebug() {
    }

    private static final Long computeCurrentMs() {
        return INSTANCE.parse(null);
    }

    public final Long getCurrentMs() {
        return (Long) currentMsDelegate.getValue();
    }

    public final Long parse(String raw) {
        String v;
        if (raw == null) {
            return null;
        }
        // Surrounding whitespace is dropped before parsing, so " 90 " reads as 90.
        v = StringsKt.trim((CharSequence) raw).toString();
        if (v == null) {
            return null;
        }
        Long longOrNullSeconds = StringsKt.toLongOrNull(v);
        if (longOrNullSeconds == null) {
            return null;
        }
        long seconds = longOrNullSeconds.longValue();
        LongRange range = SECONDS_RANGE;
        // Seconds outside the range collapse to null: "0" and "601" both give null.
        if (!(seconds <= range.getLast() && range.getFirst() <= seconds)) {
            longOrNullSeconds = null;
        }
        if (longOrNullSeconds == null) {
            return null;
        }
        // Seconds become milliseconds, so "90" yields 90000.
        return Long.valueOf(longOrNullSeconds.longValue() * 1000);
    }
}
