/*
 * Immutable ticket wrapping one account generation number, with equality, hash and text form all
 * based on that number alone.
 */
package com.yy.myuko.shared.domain.welfare.usecase;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class WatchDurationReportTicket {
    private final long accountGeneration;

    public WatchDurationReportTicket(long accountGeneration) {
        this.accountGeneration = accountGeneration;
    }

    public final long getAccountGeneration() { return accountGeneration; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WatchDurationReportTicket)) return false;
        WatchDurationReportTicket that = (WatchDurationReportTicket) o;
        // Equality rests only on the generation, so tickets built from 5 and 5 are equal and
        // tickets built from 5 and 6 are not.
        return accountGeneration == that.accountGeneration;
    }

    @Override
    public int hashCode() {
        // Returns the generation's Long hash, consistent with equals.
        return Long.hashCode(accountGeneration);
    }

    @Override
    public String toString() {
        return "WatchDurationReportTicket(accountGeneration=" + accountGeneration + ")";
    }
}
