package com.yy.myuko.shared.domain.ad;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * SDK 限流的冷却窗口，读一次后固定到本次进程生命周期。
 */
@StabilityInferred(parameters = 0)
public final class AdSdkThrottleBackoff {
    public static final AdSdkThrottleBackoff INSTANCE = new AdSdkThrottleBackoff();

    /**
     * Always 60000 ms (60 s). It is computed once and reused for the process lifetime.
     */
    private static final Lazy currentMsLazy = LazyKt.lazy(new Function0<Long>() {
        public final Long invoke() {
            return 60000L;
        }
    });

    private AdSdkThrottleBackoff() {}

    public final long getCurrentMs() {
        return ((Number) currentMsLazy.getValue()).longValue();
    }
}
