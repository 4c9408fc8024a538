/*
 * Immutable summary of caching work: how many items are active, how many are waiting, and an
 * overall progress float, with equality, hashing and text over all three fields.
 */
package com.yy.myuko.shared.domain.download.model;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class CachingSummary {
    private final int activeCount;
    private final int waitingCount;
    private final float totalProgress;

    /**
     * Values are stored unchecked; the progress scale is whatever the caller builds the summary
     * with.
     */
    public CachingSummary(int activeCount, int waitingCount, float totalProgress) {
        this.activeCount = activeCount;
        this.waitingCount = waitingCount;
        this.totalProgress = totalProgress;
    }

    public final int getActiveCount() {
        return this.activeCount;
    }

    public final int getWaitingCount() {
        return this.waitingCount;
    }

    public final float getTotalProgress() {
        return this.totalProgress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CachingSummary)) return false;
        CachingSummary that = (CachingSummary) o;
        if (this.activeCount != that.activeCount) return false;
        if (this.waitingCount != that.waitingCount) return false;
        // Float.compare, unlike ==, treats two NaN progresses as equal and tells 0.0f from -0.0f,
        // which matches Float.hashCode below so equal summaries share a hash.
        if (Float.compare(this.totalProgress, that.totalProgress) != 0) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(this.activeCount);
        result = 31 * result + Integer.hashCode(this.waitingCount);
        result = 31 * result + Float.hashCode(this.totalProgress);
        return result;
    }

    @Override
    public String toString() {
        return "CachingSummary(activeCount=" + this.activeCount + ", waitingCount=" + this.waitingCount + ", totalProgress=" + this.totalProgress + ")";
    }
}
