package com.yy.myuko.shared.presentation.ad;

import kotlin.jvm.functions.Function0;
import kotlin.time.Duration;
import kotlin.time.TimeSource;

public final class PreloadRetryBudgetKt {
    /**
     * 基于 `kotlin.time.TimeSource.Monotonic` 的单调时钟。
     *
     * @return 一个调用时返回单调时钟毫秒读数的 `() -> Long` 函数；t=0 在工厂调用时刻。
     */
    static final Function0<Long> monotonicNowMs() {
        // The mark is taken once per factory call, so each returned function counts from its own
        // zero. Readings never go backwards.
        long start = TimeSource.Monotonic.INSTANCE.markNow_z9LOYto();
        return () -> Duration.getInWholeMilliseconds_impl(TimeSource.Monotonic.ValueTimeMark.elapsedNow_UwyO8pc_2(start));
    }
}
