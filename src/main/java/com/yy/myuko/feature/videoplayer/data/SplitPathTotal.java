/*
 * Immutable totals of presented frames, jank count, longest jank in milliseconds and segment
 * count, compared by value over all four fields.
 */
package com.yy.myuko.feature.videoplayer.data;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class SplitPathTotal {
    private final long jankCount;
    private final long jankMaxMs;
    private final long presented;
    private final int segments;

    /**
     * Arguments come as presented, jankCount, jankMaxMs, segments; nothing checks that jankCount
     * stays within presented or that values are non-negative.
     */
    public SplitPathTotal(long presented, long jankCount, long jankMaxMs, int segments) {
        this.presented = presented;
        this.jankCount = jankCount;
        this.jankMaxMs = jankMaxMs;
        this.segments = segments;
    }

    public final long getJankCount() {
        return this.jankCount;
    }

    public final long getJankMaxMs() {
        return this.jankMaxMs;
    }

    public final long getPresented() {
        return this.presented;
    }

    public final int getSegments() {
        return this.segments;
    }

    public int hashCode() {
        // Hashes the fields in constructor order with multiplier 31; e.g. (100, 2, 40, 3) gives
        // ((100*31+2)*31+40)*31+3 = 2982265, since Long.hashCode of a small non-negative long is
        // the value itself.
        return (((((Long.hashCode(this.presented) * 31) + Long.hashCode(this.jankCount)) * 31) + Long.hashCode(this.jankMaxMs)) * 31) + Integer.hashCode(this.segments);
    }

    public String toString() {
        return "SplitPathTotal(presented=" + this.presented + ", jankCount=" + this.jankCount + ", jankMaxMs=" + this.jankMaxMs + ", segments=" + this.segments + ')';
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SplitPathTotal)) {
            return false;
        }
        SplitPathTotal splitPathTotal = (SplitPathTotal) obj;
        return this.presented == splitPathTotal.presented && this.jankCount == splitPathTotal.jankCount && this.jankMaxMs == splitPathTotal.jankMaxMs && this.segments == splitPathTotal.segments;
    }
}
