package com.yy.myuko.shared.presentation.screen.episode.player.status;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Immutable reading. Equality and hash use both percent and isCharging, so a change in either
 * gives a new value. Percent is stored as given, with no range check.
 */
@StabilityInferred(parameters = 1)
public final class BatteryStatus {
    private final int percent;
    private final boolean isCharging;

    public BatteryStatus(int percent, boolean isCharging) {
        this.percent = percent;
        this.isCharging = isCharging;
    }

    public final int getPercent() {
        return percent;
    }

    public final boolean isCharging() {
        return isCharging;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BatteryStatus)) return false;
        BatteryStatus rhs = (BatteryStatus) o;
        if (this.percent != rhs.percent) return false;
        if (this.isCharging != rhs.isCharging) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(this.percent);
        result = result * 31 + Boolean.hashCode(this.isCharging);
        return result;
    }

    @Override
    public String toString() {
        return "BatteryStatus(percent=" + this.percent + ", isCharging=" + this.isCharging + ")";
    }
}
