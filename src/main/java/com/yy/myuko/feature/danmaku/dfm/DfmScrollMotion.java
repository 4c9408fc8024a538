/*
 * Immutable pair of a per-millisecond pixel step and a lifetime in milliseconds, with value
 * equality over both.
 */
package com.yy.myuko.feature.danmaku.dfm;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Scroll motion of a DFM danmaku: step per millisecond and lifetime.
 */
@StabilityInferred(parameters = 1)
public final class DfmScrollMotion {
    private final long lifetimeMillis;
    private final float stepPxPerMs;

    /**
     * Neither argument is checked, so zero, negative or NaN values are stored as given.
     */
    public DfmScrollMotion(float stepPxPerMs, long lifetimeMillis) {
        this.stepPxPerMs = stepPxPerMs;
        this.lifetimeMillis = lifetimeMillis;
    }

    public final long getLifetimeMillis() {
        return this.lifetimeMillis;
    }

    public final float getStepPxPerMs() {
        return this.stepPxPerMs;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DfmScrollMotion)) {
            return false;
        }
        DfmScrollMotion motion = (DfmScrollMotion) other;
        // The float uses Float.compare and the long uses ==, so a NaN step still compares equal to
        // itself.
        if (Float.compare(this.stepPxPerMs, motion.stepPxPerMs) != 0) {
            return false;
        }
        return this.lifetimeMillis == motion.lifetimeMillis;
    }

    public int hashCode() {
        // Long.hashCode folds the upper and lower 32 bits of lifetimeMillis into an int.
        return (Float.hashCode(this.stepPxPerMs) * 31) + Long.hashCode(this.lifetimeMillis);
    }

    public String toString() {
        return "DfmScrollMotion(stepPxPerMs=" + this.stepPxPerMs + ", lifetimeMillis=" + this.lifetimeMillis + ")";
    }
}
