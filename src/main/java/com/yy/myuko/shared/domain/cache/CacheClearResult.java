/*
 * Immutable report of one cache clear: bytes freed, bytes still remaining, and the
 * skippedActivePlayback flag. Equality and hashing cover all three fields, so results with the
 * same numbers compare equal.
 */
package com.yy.myuko.shared.domain.cache;

import androidx.compose.runtime.internal.StabilityInferred;

/** Outcome of a cache clear operation. */
@StabilityInferred(parameters = 1)
public final class CacheClearResult {
    /**
     * Byte counts are longs so totals above 2 GiB fit; the constructor does not check that they
     * are non-negative.
     */
    private final long freedBytes;
    private final long remainingBytes;
    private final boolean skippedActivePlayback;

    public CacheClearResult(long freedBytes, long remainingBytes, boolean skippedActivePlayback) {
        this.freedBytes = freedBytes;
        this.remainingBytes = remainingBytes;
        this.skippedActivePlayback = skippedActivePlayback;
    }

    public long getFreedBytes() {
        return freedBytes;
    }

    public long getRemainingBytes() {
        return remainingBytes;
    }

    public boolean getSkippedActivePlayback() {
        return skippedActivePlayback;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheClearResult)) {
            return false;
        }
        CacheClearResult that = (CacheClearResult) o;
        if (freedBytes != that.freedBytes) {
            return false;
        }
        if (remainingBytes != that.remainingBytes) {
            return false;
        }
        // All three fields must match; freed and remaining are compared separately, so equal
        // totals split differently are not equal.
        return skippedActivePlayback == that.skippedActivePlayback;
    }

    @Override
    public int hashCode() {
        // Example: freed 0, remaining 0, flag false gives 31 * (31 * 0 + 0) + 1237 = 1237.
        int result = Long.hashCode(freedBytes);
        result = 31 * result + Long.hashCode(remainingBytes);
        result = 31 * result + Boolean.hashCode(skippedActivePlayback);
        return result;
    }

    @Override
    public String toString() {
        return "CacheClearResult(freedBytes=" + freedBytes + ", remainingBytes=" + remainingBytes
                + ", skippedActivePlayback=" + skippedActivePlayback + ")";
    }

}
