/*
 * Holds four immutable numbers describing the mostly visible items and compares them by value. Two
 * signatures are equal only when count, minIndex, maxIndex and keyHash all match, so comparing
 * with a previous signature shows whether that set changed.
 */
package com.yy.myuko.shared.presentation.widget.film;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 当前主要可见项集合的稳定签名（忽略纵向偏移抖动）。
 */
@StabilityInferred(parameters = 1)
public final class MostlyVisibleSignature {
    private final int count;
    private final int minIndex;
    private final int maxIndex;
    /**
     * Compared exactly in equals, so different item sets with matching count, bounds and keyHash
     * count as equal.
     */
    private final long keyHash;
    
    public MostlyVisibleSignature(int count, int minIndex, int maxIndex, long keyHash) {
        super();
        this.count = count;
        this.minIndex = minIndex;
        this.maxIndex = maxIndex;
        this.keyHash = keyHash;
    }
    
    @java.lang.Override()
    public boolean equals(@org.jetbrains.annotations.Nullable()
    java.lang.Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MostlyVisibleSignature)) {
            return false;
        }
        MostlyVisibleSignature signature = (MostlyVisibleSignature) other;
        if (count != signature.count) {
            return false;
        }
        if (minIndex != signature.minIndex) {
            return false;
        }
        if (maxIndex != signature.maxIndex) {
            return false;
        }
        return keyHash == signature.keyHash;
    }
    
    @java.lang.Override()
    public int hashCode() {
        // Example: count 3, minIndex 2, maxIndex 4, keyHash 0 gives ((3*31+2)*31+4)*31+0 = 91419.
        return ((Integer.hashCode(count) * 31 + Integer.hashCode(minIndex)) * 31 + Integer.hashCode(maxIndex)) * 31
                + Long.hashCode(keyHash);
    }
    
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public java.lang.String toString() {
        return "MostlyVisibleSignature(count=" + count + ", minIndex=" + minIndex + ", maxIndex=" + maxIndex
                + ", keyHash=" + keyHash + ")";
    }
}
