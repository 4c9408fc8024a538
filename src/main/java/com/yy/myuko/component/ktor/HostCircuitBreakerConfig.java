package com.yy.myuko.component.ktor;

import java.util.Set;

import kotlin.jvm.functions.Function0;
import kotlin.time.Duration;
import kotlin.time.TimeSource;

/**
 * Mutable settings. Defaults are a threshold of 5, with window and cooldown of 30000 ms each.
 */
public final class HostCircuitBreakerConfig {
    private int failureThreshold;
    private long cooldownMillis;
    private long windowMillis;
    private Set<String> criticalOps;
    private Function0<Long> nowMs;

    public HostCircuitBreakerConfig() {
        super();
        this.failureThreshold = 5;
        this.windowMillis = 30000L;
        this.cooldownMillis = 30000L;
        this.criticalOps = HostCircuitBreakerKt.getCIRCUIT_BREAKER_CRITICAL_OPS();
        // The mark is taken once at construction, so nowMs counts from here rather than from the
        // epoch. It starts near 0 and never goes backwards.
        long mark = TimeSource.Monotonic.INSTANCE.markNow_z9LOYto();
        this.nowMs = () -> elapsedMillis(mark);
    }

    // 基于单调时钟，返回自本配置创建以来经过的毫秒数
    private static final long elapsedMillis(long mark) {
        return Duration.getInWholeMilliseconds_impl(TimeSource.Monotonic.ValueTimeMark.elapsedNow_UwyO8pc_2(mark));
    }

    public final int getFailureThreshold() {
        return this.failureThreshold;
    }

    /**
     * No bounds check is made; zero or negative values are stored as given, as with the other
     * setters.
     */
    public final void setFailureThreshold(int failureThreshold) {
        this.failureThreshold = failureThreshold;
    }

    public final long getWindowMillis() {
        return this.windowMillis;
    }

    public final void setWindowMillis(long windowMillis) {
        this.windowMillis = windowMillis;
    }

    public final long getCooldownMillis() {
        return this.cooldownMillis;
    }

    public final void setCooldownMillis(long cooldownMillis) {
        this.cooldownMillis = cooldownMillis;
    }

    /**
     * Returns the stored reference, not a copy.
     */
    public final Set<String> getCriticalOps() {
        return this.criticalOps;
    }

    public final Function0<Long> getNowMs() {
        return this.nowMs;
    }

}
