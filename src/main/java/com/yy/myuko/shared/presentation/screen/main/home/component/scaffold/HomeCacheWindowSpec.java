/*
 * Immutable value of two integer distances in dp, ahead and behind, plus a boolean flag. The flag
 * has no getter and is read only by equals, hashCode and toString. Equality covers all three
 * fields.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Resolved offscreen band for one cache target, as raw dp integers.
 */
@StabilityInferred(parameters = 1)
public final class HomeCacheWindowSpec {
    private final int aheadDp;
    private final int behindDp;
    private final boolean limitCoverRequests;

    /**
     * No clamping is done, so zero or negative distances are kept as given.
     */
    public HomeCacheWindowSpec(int aheadDp, int behindDp, boolean limitCoverRequests) {
        this.aheadDp = aheadDp;
        this.behindDp = behindDp;
        this.limitCoverRequests = limitCoverRequests;
    }

    public final int getAheadDp() {
        return this.aheadDp;
    }

    public final int getBehindDp() {
        return this.behindDp;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HomeCacheWindowSpec)) {
            return false;
        }
        HomeCacheWindowSpec homeCacheWindowSpec = (HomeCacheWindowSpec) other;
        // The flag takes part in equality, so two specs with the same ahead and behind distances
        // but different flags are unequal.
        return this.aheadDp == homeCacheWindowSpec.aheadDp && this.behindDp == homeCacheWindowSpec.behindDp && this.limitCoverRequests == homeCacheWindowSpec.limitCoverRequests;
    }

    public int hashCode() {
        // Example: aheadDp=2, behindDp=3, flag false gives (2*31+3)*31+1237 = 2015+1237 = 3252,
        // since false hashes to 1237.
        return (((Integer.hashCode(this.aheadDp) * 31) + Integer.hashCode(this.behindDp)) * 31) + Boolean.hashCode(this.limitCoverRequests);
    }

    public String toString() {
        return "HomeCacheWindowSpec(aheadDp=" + this.aheadDp + ", behindDp=" + this.behindDp + ", limitCoverRequests=" + this.limitCoverRequests + ")";
    }
}
