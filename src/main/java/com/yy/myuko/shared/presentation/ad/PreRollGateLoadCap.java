package com.yy.myuko.shared.presentation.ad;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

/**
 * DEBUG 用：前贴片门控的加载上限（毫秒）。
 *
 * 默认值：未设置 → 12s
 */
@StabilityInferred(parameters = 0)
public final class PreRollGateLoadCap {
    public static final PreRollGateLoadCap INSTANCE = new PreRollGateLoadCap();

    private PreRollGateLoadCap() {}

    /**
     * parse(null) always yields 12000, so currentMs never changes.
     */
    private static final Lazy currentMsLazy = LazyKt.lazy(
        () -> INSTANCE.parse(null)
    );

    public final long getCurrentMs() {
        return ((Number) currentMsLazy.getValue()).longValue();
    }

    /** 默认 12s；仅接受 [1,29] 秒（= ms [1000,29000]）。 */
    public final long parse(String value) {
        if (value != null) {
            String trimmed = StringsKt.trim((CharSequence) value).toString();
            if (trimmed != null) {
                Double seconds = StringsKt.toDoubleOrNull(trimmed);
                if (seconds != null) {
                    // Fractions are allowed and truncated to whole ms: "1.5" gives 1500, and
                    // "0.9995" gives 999, which is rejected. NaN casts to 0 and is rejected.
                    long ms = (long) (seconds * 1_000.0);
                    Long valid = (1000L <= ms && ms < 29001L) ? ms : null;
                    if (valid != null) return valid;
                }
            }
        }
        return 12000L;
    }
}
