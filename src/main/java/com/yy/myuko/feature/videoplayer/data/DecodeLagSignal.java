/*
 * Immutable pair of a frame drop rate percentage and a speed, compared by value; speed has no
 * getter.
 */
package com.yy.myuko.feature.videoplayer.data;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class DecodeLagSignal {
    private final int dropRatePct;
    private final float speed;

    public DecodeLagSignal(int dropRatePct, float speed) {
        this.dropRatePct = dropRatePct;
        this.speed = speed;
    }

    public final int getDropRatePct() {
        return this.dropRatePct;
    }

    public String toString() {
        return "DecodeLagSignal(dropRatePct=" + this.dropRatePct + ", speed=" + this.speed + ')';
    }

    public int hashCode() {
        return (Integer.hashCode(this.dropRatePct) * 31) + Float.hashCode(this.speed);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DecodeLagSignal)) {
            return false;
        }
        DecodeLagSignal decodeLagSignal = (DecodeLagSignal) obj;
        // Float.compare makes NaN equal NaN and 0.0f differ from -0.0f, which agrees with
        // Float.hashCode in hashCode.
        return this.dropRatePct == decodeLagSignal.dropRatePct && Float.compare(this.speed, decodeLagSignal.speed) == 0;
    }
}
