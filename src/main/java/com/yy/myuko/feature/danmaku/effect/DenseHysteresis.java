/*
 * Two-threshold switch. It turns off when density rises above one threshold, and turns back on
 * only after density falls to a lower threshold and a minimum hold time has passed. Density
 * hovering near one value therefore does not flip the switch on every update.
 */
package com.yy.myuko.feature.danmaku.effect;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 弹幕密度的滞回开关.
 *
 * @param enterAbove 第一阈值：密度【严格大于】该值 → 进入关闭状态
 * @param releaseAtOrBelow 第二阈值：关闭状态中密度【≤】该值 → 退出关闭状态；须【小于】{@link #enterAbove}
 * @param minHoldMs 一旦进入关闭状态，最小保持毫秒数
 */
@StabilityInferred(
        parameters = 0
)
public final class DenseHysteresis {

    private final int enterAbove;

    private final int releaseAtOrBelow;

    private final long minHoldMs;

    private boolean off;

    private long offSinceMs;

    public DenseHysteresis(int enterAbove, int releaseAtOrBelow, long minHoldMs) {
        this.enterAbove = enterAbove;
        this.releaseAtOrBelow = releaseAtOrBelow;
        this.minHoldMs = minHoldMs;
        // The release threshold must be strictly below the entry threshold, otherwise construction
        // fails.
        if (releaseAtOrBelow >= enterAbove) {
            String message = "releaseAtOrBelow=" + releaseAtOrBelow + " 须小于 enterAbove=" + enterAbove;
            throw new IllegalArgumentException(message.toString());
        }
    }

    public final boolean getOff() {
        return this.off;
    }

    /**
     * Returns true only on the update where the state flips. For example, with enter 50, release
     * 30 and hold 1000: density 60 at 0 ms turns off, density 20 at 500 ms stays off, and density
     * 20 at 1000 ms turns back on.
     */
    public final boolean update(int density, long nowMs) {
        if (!this.off) {
            if (density > this.enterAbove) {
                this.off = true;
                this.offSinceMs = nowMs;
                return true;
            } else {
                return false;
            }
        } else if (density <= this.releaseAtOrBelow && nowMs - this.offSinceMs >= this.minHoldMs) {
            this.off = false;
            return true;
        } else {
            return false;
        }
    }
}
