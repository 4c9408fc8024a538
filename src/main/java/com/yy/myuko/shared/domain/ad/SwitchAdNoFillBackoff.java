package com.yy.myuko.shared.domain.ad;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * 广告 No Fill 的冷却窗口，读一次后固定到本次进程生命周期。
 */
@StabilityInferred(parameters = 0)
public final class SwitchAdNoFillBackoff {
    public static final SwitchAdNoFillBackoff INSTANCE = new SwitchAdNoFillBackoff();

    /**
     * Always 120000 ms (2 minutes). It is computed once and reused for the process lifetime.
     */
    private static final Lazy currentMsLazy = LazyKt.lazy(new Function0<Long>() {
        public final Long invoke() {
            return 120000L;
        }
    });

    private SwitchAdNoFillBackoff() {}

    public final long getCurrentMs() {
        return ((Number) currentMsLazy.getValue()).longValue();
    }
}
