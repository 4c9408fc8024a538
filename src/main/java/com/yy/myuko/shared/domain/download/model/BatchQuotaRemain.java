/*
 * Immutable snapshot of remaining batch quota: daily, permanent and total counts plus an unlimited
 * flag, all stored as given, with total not computed from the other two here. Only total and
 * unlimited have getters; daily and permanent take part just in equality, hashing and text.
 */
package com.yy.myuko.shared.domain.download.model;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class BatchQuotaRemain {
    private final int daily;
    private final int permanent;
    private final int total;
    private final boolean unlimited;

    /**
     * No checks are made, so negative counts or a total unequal to daily plus permanent are kept
     * exactly as passed.
     */
    public BatchQuotaRemain(int daily, int permanent, int total, boolean unlimited) {
        this.daily = daily;
        this.permanent = permanent;
        this.total = total;
        this.unlimited = unlimited;
    }

    public final int getTotal() {
        return this.total;
    }

    public final boolean getUnlimited() {
        return this.unlimited;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BatchQuotaRemain)) return false;
        BatchQuotaRemain that = (BatchQuotaRemain) o;
        if (this.daily != that.daily) return false;
        if (this.permanent != that.permanent) return false;
        if (this.total != that.total) return false;
        // All four fields must match, so two quotas with the same total but a different
        // daily/permanent split are not equal.
        if (this.unlimited != that.unlimited) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(this.daily);
        result = 31 * result + Integer.hashCode(this.permanent);
        result = 31 * result + Integer.hashCode(this.total);
        // Hash combines the same four fields in declaration order with multiplier 31, keeping it
        // consistent with equals.
        result = 31 * result + Boolean.hashCode(this.unlimited);
        return result;
    }

    @Override
    public String toString() {
        return "BatchQuotaRemain(daily=" + this.daily + ", permanent=" + this.permanent + ", total=" + this.total + ", unlimited=" + this.unlimited + ")";
    }
}
