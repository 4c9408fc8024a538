/*
 * Immutable report of one cache shrink pass: total bytes before and after, how many spans were
 * removed, and whether the pass was aborted. Equality, hashing and text output all cover the four
 * fields.
 */
package com.yy.myuko.feature.videoplayer.prefetch;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class CacheShrinkResult {
    private final boolean aborted;
    private final long afterBytes;
    private final long beforeBytes;
    /**
     * A count of spans, not bytes; the bytes freed follow from beforeBytes minus afterBytes, e.g.
     * 900 minus 600 gives 300.
     */
    private final int removedSpans;

    public CacheShrinkResult(long beforeBytes, long afterBytes, int removedSpans, boolean aborted) {
        this.beforeBytes = beforeBytes;
        this.afterBytes = afterBytes;
        this.removedSpans = removedSpans;
        this.aborted = aborted;
    }

    public final long getBeforeBytes() {
        return this.beforeBytes;
    }

    public final long getAfterBytes() {
        return this.afterBytes;
    }

    public final int getRemovedSpans() {
        return this.removedSpans;
    }

    public final boolean getAborted() {
        return this.aborted;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CacheShrinkResult)) {
            return false;
        }
        CacheShrinkResult cacheShrinkResult = (CacheShrinkResult) obj;
        if (this.beforeBytes != cacheShrinkResult.beforeBytes) {
            return false;
        }
        if (this.afterBytes != cacheShrinkResult.afterBytes) {
            return false;
        }
        if (this.removedSpans != cacheShrinkResult.removedSpans) {
            return false;
        }
        // Aborted is compared as well, so two passes with the same sizes and span counts differ if
        // only one was aborted.
        return this.aborted == cacheShrinkResult.aborted;
    }

    public int hashCode() {
        // Folds the four fields in turn with multiplier 31, so results that are equal always give
        // the same hash.
        return (((((Long.hashCode(this.beforeBytes) * 31) + Long.hashCode(this.afterBytes)) * 31) + Integer.hashCode(this.removedSpans)) * 31) + Boolean.hashCode(this.aborted);
    }

    public String toString() {
        return "CacheShrinkResult(beforeBytes=" + this.beforeBytes + ", afterBytes=" + this.afterBytes + ", removedSpans=" + this.removedSpans + ", aborted=" + this.aborted + ")";
    }
}
