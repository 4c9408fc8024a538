/*
 * Pairs a present counter taken at a baseline with its current value, to tell whether any present
 * happened since the baseline.
 */
package com.yy.myuko.feature.videoplayer.ui;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class SurfacePresentCounts {
    private final long base;
    private final long now;

    public SurfacePresentCounts(long base, long now) {
        this.base = base;
        this.now = now;
    }

    public final long getBase() {
        return this.base;
    }

    public final long getNow() {
        return this.now;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SurfacePresentCounts)) {
            return false;
        }
        SurfacePresentCounts surfacePresentCounts = (SurfacePresentCounts) other;
        if (this.base != surfacePresentCounts.base) {
            return false;
        }
        return this.now == surfacePresentCounts.now;
    }

    public int hashCode() {
        return (Long.hashCode(this.base) * 31) + Long.hashCode(this.now);
    }

    public String toString() {
        return "SurfacePresentCounts(base=" + this.base + ", now=" + this.now + ")";
    }

    public final boolean getPresented() {
        long now = this.now;
        long base = this.base;
        // Presented when now is past base, or when now fell below base but is still positive: base
        // 10 with now 3 gives true, now 0 gives false, and equal counts give false.
        return now > base || (now < base && now > 0);
    }
}
