package com.yy.myuko.shared.data.benefit;

import com.yy.myuko.business.base.error.DomainError;

import kotlin.jvm.functions.Function0;
import kotlin.time.Duration;
import kotlin.time.TimeSource;

public final class BenefitRepositoryImplKt {

    /**
     * Counts as a rejection: the Unauthorized error, HTTP 401, and codes 4011..4019.
     */
    static final boolean isAuthRejected(final DomainError error) {
        if (error instanceof DomainError.Network.Unauthorized) {
            return true;
        }
        if (error instanceof DomainError.Network.Http) {
            if (((DomainError.Network.Http) error).getCode() == 401) {
                return true;
            }
            if (4011 <= ((DomainError.Network.Http) error).getCode() && ((DomainError.Network.Http) error).getCode() < 4020) {
                return true;
            }
        }
        return false;
    }

    /**
     * The start mark is taken when this is called. The returned function gives elapsed
     * milliseconds since then, unaffected by wall-clock changes.
     */
    public static final Function0<Long> monotonicMillis() {
        final long start = TimeSource.Monotonic.INSTANCE.markNow_z9LOYto();
        return () -> monotonicMillis$lambda$0(start);
    }

    private static final long monotonicMillis$lambda$0(final long start) {
        return Duration.getInWholeMilliseconds_impl(TimeSource.Monotonic.ValueTimeMark.elapsedNow_UwyO8pc_2(start));
    }
}
