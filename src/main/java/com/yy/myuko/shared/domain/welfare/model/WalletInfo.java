/*
 * Immutable snapshot of four wallet counters that equals, hashCode and toString treat as one unit.
 * The constructor checks no relation between them, so a balance that differs from charged plus
 * earned minus spent is stored as given.
 */
package com.yy.myuko.shared.domain.welfare.model;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class WalletInfo {
    private final long coinBalance;
    private final long totalCharged;
    private final long totalEarned;
    private final long totalSpent;

    /**
     * All four parameters are long, so the compiler cannot catch arguments passed in the wrong
     * order; callers must pass balance, charged, earned, spent in that order.
     */
    public WalletInfo(long coinBalance, long totalCharged, long totalEarned, long totalSpent) {
        this.coinBalance = coinBalance;
        this.totalCharged = totalCharged;
        this.totalEarned = totalEarned;
        this.totalSpent = totalSpent;
    }

    public final long getCoinBalance() { return coinBalance; }

    public final long getTotalCharged() { return totalCharged; }

    public final long getTotalEarned() { return totalEarned; }

    public final long getTotalSpent() { return totalSpent; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WalletInfo)) return false;
        WalletInfo that = (WalletInfo) o;
        if (coinBalance != that.coinBalance) return false;
        if (totalCharged != that.totalCharged) return false;
        if (totalEarned != that.totalEarned) return false;
        if (totalSpent != that.totalSpent) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Fields are folded in declaration order with a factor of 31 per step, so equal objects,
        // which match on all four fields, hash alike.
        int result = Long.hashCode(coinBalance);
        result = 31 * result + Long.hashCode(totalCharged);
        result = 31 * result + Long.hashCode(totalEarned);
        return 31 * result + Long.hashCode(totalSpent);
    }

    @Override
    public String toString() {
        return "WalletInfo(coinBalance=" + coinBalance + ", totalCharged=" + totalCharged + ", totalEarned=" + totalEarned + ", totalSpent=" + totalSpent + ")";
    }
}
