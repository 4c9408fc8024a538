/*
 * Immutable value holding a server timestamp and an online count, with equality, hashing and text
 * built from both fields, so two results match only when both numbers agree.
 */
package com.yy.myuko.shared.domain.device.model;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class HeartbeatResult {
    private final long serverTime;
    private final int onlineCount;

    public HeartbeatResult(long serverTime, int onlineCount) {
        this.serverTime = serverTime;
        this.onlineCount = onlineCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HeartbeatResult)) return false;
        HeartbeatResult that = (HeartbeatResult) o;
        if (this.serverTime != that.serverTime) return false;
        if (this.onlineCount != that.onlineCount) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hash folds onlineCount into serverTime with multiplier 31; both use exactly the fields
        // equals checks, so equal results always hash alike.
        int result = Long.hashCode(this.serverTime);
        result = 31 * result + Integer.hashCode(this.onlineCount);
        return result;
    }

    @Override
    public String toString() {
        return "HeartbeatResult(serverTime=" + this.serverTime + ", onlineCount=" + this.onlineCount + ")";
    }
}
