/*
 * Parses a debug override in whole seconds, accepts it only within 5 to 600, and returns it in
 * milliseconds. A singleton caches one lazily computed value, taken from parse(null), which is
 * null.
 */
package com.yy.myuko.shared.domain.download;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.ranges.LongRange;
import kotlin.text.StringsKt;

@StabilityInferred(parameters = 0)
public final class BatchDownloadSlotDebug {
    public static final BatchDownloadSlotDebug INSTANCE = new BatchDownloadSlotDebug();
    /**
     * Inclusive range; the lower bound of 5 means "4" gives null while "5" gives 5000.
     */
    private static final LongRange SECONDS_RANGE = new LongRange(5, 600);
    private static final Lazy currentMsDelegate = LazyKt.lazy(BatchDownloadSlotDebug::computeCurrentMs);
    public static final int $stable = 8;

    private BatchDownloadSlotDebug() {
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
        v = StringsKt.trim((CharSequence) raw).toString();
        if (v == null) {
            return null;
        }
        // Text that is not a whole number, such as "abc" or "1.5", fails toLongOrNull and returns
        // null.
        Long longOrNullSeconds = StringsKt.toLongOrNull(v);
        if (longOrNullSeconds == null) {
            return null;
        }
        long seconds = longOrNullSeconds.longValue();
        LongRange range = SECONDS_RANGE;
        if (!(seconds <= range.getLast() && range.getFirst() <= seconds)) {
            longOrNullSeconds = null;
        }
        if (longOrNullSeconds == null) {
            return null;
        }
        // The top value 600 becomes 600000 ms, so the product cannot overflow.
        return Long.valueOf(longOrNullSeconds.longValue() * 1000);
    }
}
