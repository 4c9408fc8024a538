/*
 * Immutable snapshot of the four live signals read for one tick's decode alarm: playback position,
 * kernel error, user pause and stall. It only carries data: a getter exposes each field, and
 * field-wise equals and hashCode let snapshots from successive ticks be compared to see whether
 * any signal changed.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 解码告警快照。载本拍解码告警所需的 4 项实时信号。
 */
@StabilityInferred(parameters = 1)
public final class DecodeAlarmProbe {
    /**
     * The position is kept as passed in with no clamping, so zero or negative values are stored
     * unchanged.
     */
    private final long positionMs;     // 当前位置（ms）
    private final boolean kernelError;    // 内核错误
    private final boolean pausedByUser;   // 用户已暂停
    private final boolean stalled;        // 是否卡顿

    /**
     * Position comes first, then three booleans; swapping the booleans still compiles, so callers
     * must keep the order kernelError, pausedByUser, stalled.
     */
    public DecodeAlarmProbe(
            long positionMs, boolean kernelError, boolean pausedByUser, boolean stalled) {
        this.positionMs = positionMs;
        this.kernelError = kernelError;
        this.pausedByUser = pausedByUser;
        this.stalled = stalled;
    }

    public final boolean getKernelError() {
        return this.kernelError;
    }

    public final boolean getPausedByUser() {
        return this.pausedByUser;
    }

    public final long getPositionMs() {
        return this.positionMs;
    }

    public final boolean getStalled() {
        return this.stalled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DecodeAlarmProbe)) return false;
        DecodeAlarmProbe rhs = (DecodeAlarmProbe) o;
        if (this.positionMs != rhs.positionMs) return false;
        if (this.kernelError != rhs.kernelError) return false;
        if (this.pausedByUser != rhs.pausedByUser) return false;
        if (this.stalled != rhs.stalled) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Position is hashed first, then each flag is folded in with the 31 multiplier in
        // declaration order; for example, position 0 with all flags false gives
        // ((0*31+1237)*31+1237)*31+1237 = 1228341.
        int result = Long.hashCode(this.positionMs);
        result = result * 31 + Boolean.hashCode(this.kernelError);
        result = result * 31 + Boolean.hashCode(this.pausedByUser);
        result = result * 31 + Boolean.hashCode(this.stalled);
        return result;
    }

    @Override
    public String toString() {
        return "DecodeAlarmProbe(positionMs=" + this.positionMs + ", kernelError=" + this.kernelError + ", pausedByUser=" + this.pausedByUser + ", stalled=" + this.stalled + ")";
    }
}
