/*
 * An immutable pair of start and end times in milliseconds that is compared, hashed and printed by
 * value. The constructor accepts any two values in either order.
 */
package com.yy.myuko.feature.videoplayer.ui.progress;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class ProgressMarkerRange {

    private final long startMillis;

    private final long endMillis;

    public ProgressMarkerRange(final long startMillis, final long endMillis) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    public final long getEndMillis() {
        return this.endMillis;
    }

    public final long getStartMillis() {
        return this.startMillis;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProgressMarkerRange)) {
            return false;
        }
        final ProgressMarkerRange that = (ProgressMarkerRange) other;
        // Two ranges are equal only when both bounds match exactly.
        if (this.startMillis != that.startMillis) {
            return false;
        }
        return this.endMillis == that.endMillis;
    }

    @Override
    public int hashCode() {
        // Mixes both bounds, matching what equals compares, so equal ranges hash alike. For
        // example, (0, 0) hashes to 0.
        return Long.hashCode(this.startMillis) * 31 + Long.hashCode(this.endMillis);
    }

    @Override
    public String toString() {
        return "ProgressMarkerRange(startMillis=" + this.startMillis + ", endMillis=" + this.endMillis + ")";
    }
}
