package com.yy.myuko.shared.domain.playback;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.ranges.LongProgression;
import kotlin.ranges.LongRange;
import kotlin.text.StringsKt;

@StabilityInferred(parameters = 0)
public final class PlayExchangeTtlDebug {
    private PlayExchangeTtlDebug() {
    }

    public static final PlayExchangeTtlDebug INSTANCE = new PlayExchangeTtlDebug();

    public static final int $stable;

    private static final LongRange SECONDS_RANGE = new LongRange(1, 3600);

    /**
     * This is evaluated once on first access and then cached for the life of the process. Later
     * reads never parse again.
     */
    private static final Lazy currentMsDelegate = LazyKt.lazy(() -> computeCurrentMs());

    public final Long getCurrentMs() {
        return (Long) currentMsDelegate.getValue();
    }

    private static final Long computeCurrentMs() {
        return INSTANCE.parse(null);
    }

    // Parses a seconds value within SECONDS_RANGE and returns it in milliseconds, or null.
    public final Long parse(String rawValue) {
        String trimmed;
        Long longValue;
        long secondsValue;
        Long ms = null;

        if (rawValue != null) {
            // Surrounding whitespace is accepted, so " 30 " parses as 30.
            trimmed = StringsKt.trim((CharSequence) rawValue).toString();
            // Non-numeric text, decimals, or numbers too large for a long all produce null.
            longValue = StringsKt.toLongOrNull(trimmed);
            if (longValue != null) {
                secondsValue = longValue.longValue();
                LongProgression range = SECONDS_RANGE;

                // Both ends are inclusive, so 1 and 3600 pass while 0 and 3601 give null.
                if (range.getFirst() <= secondsValue ? secondsValue <= range.getLast() : false) {
                    longValue = Long.valueOf(secondsValue);
                } else {
                    longValue = null;
                }

                if (longValue != null) {
                    // The largest result is 3600 * 1000 = 3,600,000, which cannot overflow a long.
                    ms = Long.valueOf(longValue.longValue() * 1000);
                }
            }
        }

        return ms;
    }

    static {
        $stable = 8;
    }
}
