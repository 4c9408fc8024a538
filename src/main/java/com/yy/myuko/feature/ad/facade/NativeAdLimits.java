/*
 * Immutable value holding a native-ad count cap, whose equality, hash and text all depend only on
 * maxCount.
 */
package com.yy.myuko.feature.ad.facade;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 原生广告的数量上限（`maxCount`）。
 */
@StabilityInferred(parameters = 1)
public final class NativeAdLimits {
    /**
     * Any int is accepted, including zero or negative.
     */
    private final int maxCount;

    public NativeAdLimits(int maxCount) {
        this.maxCount = maxCount;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // The class is final, so instanceof cannot match a subclass here.
        if (!(other instanceof NativeAdLimits)) return false;
        NativeAdLimits that = (NativeAdLimits) other;
        return this.maxCount == that.maxCount;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(this.maxCount);
    }

    @Override
    public String toString() {
        return "NativeAdLimits(maxCount=" + maxCount + ")";
    }
}
