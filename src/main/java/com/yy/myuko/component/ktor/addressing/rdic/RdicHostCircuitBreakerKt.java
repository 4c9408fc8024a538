package com.yy.myuko.component.ktor.addressing.rdic;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.time.Duration;
import kotlin.time.TimeSource;

public final class RdicHostCircuitBreakerKt {
    /**
     * Operation names treated as critical by the circuit breaker. Matching is by exact string, so
     * a renamed operation silently drops out of this set.
     */
    private static final Set<String> RDIC_CIRCUIT_BREAKER_CRITICAL_OPS = SetsKt.setOf(new String[]{"auth.login", "auth.refreshToken", "auth.exchangeLegacyToken", "auth.legacyExchange", "card.redeem", "coin.exchange"});
    /**
     * Only these three HTTP statuses (502, 503, 504) count as failures. Any other status does not.
     */
    private static final Set<Integer> RDIC_CIRCUIT_FAILURE_STATUS = SetsKt.setOf(new Integer[]{502, 503, 504});

    public static final Set<String> getRDIC_CIRCUIT_BREAKER_CRITICAL_OPS() {
        return RDIC_CIRCUIT_BREAKER_CRITICAL_OPS;
    }

    public static final Set<Integer> getRDIC_CIRCUIT_FAILURE_STATUS() {
        return RDIC_CIRCUIT_FAILURE_STATUS;
    }

    // Returns a clock that reports the milliseconds elapsed since this call.
    static final Function0<Long> monotonicNowMs() {
        // The mark comes from a monotonic source, so wall-clock changes cannot move the reported
        // time backwards.
        final long start = TimeSource.Monotonic.INSTANCE.markNow_z9LOYto();
        return () -> elapsedMillisSince(start);
    }

    private static final long elapsedMillisSince(long start) {
        // The result is truncated to whole milliseconds, so 1.9 ms elapsed reports 1.
        return Duration.getInWholeMilliseconds_impl(TimeSource.Monotonic.ValueTimeMark.elapsedNow_UwyO8pc_2(start));
    }
}
