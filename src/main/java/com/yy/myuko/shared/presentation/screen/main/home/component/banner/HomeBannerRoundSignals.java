/*
 * Immutable value of three booleans (resumed, active, transitioning) and two int counters, with
 * value equality over all five. Any change to a flag or counter yields an unequal instance, so
 * code keyed on this value sees each change. It shares active, transitioning and both epochs with
 * BannerGateInputs, but carries resumed where that class has dragging, covered and visible.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * The render-gate inputs a banner round listens to, captured as one value.
 */
@StabilityInferred(parameters = 1)
public final class HomeBannerRoundSignals {
    private final boolean active;
    private final int refreshEpoch;
    private final boolean resumed;
    private final int touchEpoch;
    private final boolean transitioning;

    /**
     * Positional parameters run resumed, active, transitioning, touchEpoch, refreshEpoch. The
     * three booleans sit next to each other, so a swapped pair still compiles.
     */
    public HomeBannerRoundSignals(boolean resumed, boolean active, boolean transitioning, int touchEpoch, int refreshEpoch) {
        this.resumed = resumed;
        this.active = active;
        this.transitioning = transitioning;
        this.touchEpoch = touchEpoch;
        this.refreshEpoch = refreshEpoch;
    }

    public final boolean getActive() {
        return this.active;
    }

    public final int getRefreshEpoch() {
        return this.refreshEpoch;
    }

    public final boolean getResumed() {
        return this.resumed;
    }

    public final int getTouchEpoch() {
        return this.touchEpoch;
    }

    public final boolean getTransitioning() {
        return this.transitioning;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HomeBannerRoundSignals)) {
            return false;
        }
        HomeBannerRoundSignals homeBannerRoundSignals = (HomeBannerRoundSignals) other;
        // All five fields count. Two snapshots with identical flags but touchEpoch 3 and 4 are
        // unequal.
        return this.resumed == homeBannerRoundSignals.resumed && this.active == homeBannerRoundSignals.active && this.transitioning == homeBannerRoundSignals.transitioning && this.touchEpoch == homeBannerRoundSignals.touchEpoch && this.refreshEpoch == homeBannerRoundSignals.refreshEpoch;
    }

    public int hashCode() {
        // Folds the fields in by multiplying by 31 and adding, in constructor order. Booleans
        // contribute 1231 or 1237, and overflow wraps silently.
        return (((((((Boolean.hashCode(this.resumed) * 31) + Boolean.hashCode(this.active)) * 31) + Boolean.hashCode(this.transitioning)) * 31) + Integer.hashCode(this.touchEpoch)) * 31) + Integer.hashCode(this.refreshEpoch);
    }

    public String toString() {
        // Prints the fields in constructor order.
        return "HomeBannerRoundSignals(resumed=" + this.resumed + ", active=" + this.active + ", transitioning=" + this.transitioning + ", touchEpoch=" + this.touchEpoch + ", refreshEpoch=" + this.refreshEpoch + ")";
    }
}
