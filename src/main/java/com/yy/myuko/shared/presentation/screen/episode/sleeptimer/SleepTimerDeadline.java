/*
 * Immutable value holding an overdue amount in milliseconds and a viaResume flag, with a getter
 * for each field and field-wise equality, hashing and text form.
 */
package com.yy.myuko.shared.presentation.screen.episode.sleeptimer;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class SleepTimerDeadline {
    /**
     * Stored exactly as passed in; there is no range check, so zero or negative values are kept
     * unchanged.
     */
    private final long overdueMs;
    private final boolean viaResume;

    public SleepTimerDeadline(long overdueMs, boolean viaResume) {
        this.overdueMs = overdueMs;
        this.viaResume = viaResume;
    }

    public final long getOverdueMs() {
        return this.overdueMs;
    }

    public final boolean getViaResume() {
        return this.viaResume;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SleepTimerDeadline)) return false;
        SleepTimerDeadline rhs = (SleepTimerDeadline) o;
        if (this.overdueMs != rhs.overdueMs) return false;
        if (this.viaResume != rhs.viaResume) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the high 32 bits into the low ones, so large millisecond values
        // still spread; for example, overdueMs 0 with viaResume false gives 0*31+1237 = 1237.
        int result = Long.hashCode(this.overdueMs);
        result = result * 31 + Boolean.hashCode(this.viaResume);
        return result;
    }

    @Override
    public String toString() {
        return "SleepTimerDeadline(overdueMs=" + this.overdueMs + ", viaResume=" + this.viaResume + ")";
    }
}
