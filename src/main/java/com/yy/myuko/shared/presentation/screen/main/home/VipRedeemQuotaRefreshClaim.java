/*
 * Immutable value pairing a force flag with a generation number. equals, hashCode and toString all
 * use both fields, so two claims are equal only when both fields match.
 */
package com.yy.myuko.shared.presentation.screen.main.home;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class VipRedeemQuotaRefreshClaim {
    private final boolean force;
    private final long generation;

    public VipRedeemQuotaRefreshClaim(boolean force, long generation) {
        this.force = force;
        this.generation = generation;
    }

    public final boolean getForce() {
        return this.force;
    }

    public final long getGeneration() {
        return this.generation;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VipRedeemQuotaRefreshClaim)) {
            return false;
        }
        VipRedeemQuotaRefreshClaim that = (VipRedeemQuotaRefreshClaim) other;
        // Both fields must agree. For example, (true, 3) and (false, 3) are not equal.
        if (this.force != that.force) {
            return false;
        }
        return this.generation == that.generation;
    }

    @Override
    public int hashCode() {
        // Equal claims hash alike. For example, (true, 5) gives Boolean.hashCode(true) = 1231, and
        // 1231 × 31 = 38161, plus Long.hashCode(5) = 5, for a total of 38166.
        return (Boolean.hashCode(this.force) * 31) + Long.hashCode(this.generation);
    }

    @Override
    public String toString() {
        return "VipRedeemQuotaRefreshClaim(force=" + this.force + ", generation=" + this.generation + ")";
    }
}
