/*
 * Immutable snapshot of five boolean flags and two int counters, with value equality over all
 * seven. Any change to a flag, or to either counter, produces an instance unequal to the previous
 * one. That makes the value usable as one key that changes whenever any input moves. The
 * constructor's parameter order differs from the order in which the fields are declared.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner;

public final class BannerGateInputs {
    private final boolean active;
    private final boolean covered;
    private final boolean dragging;
    private final int refreshEpoch;
    private final int touchEpoch;
    private final boolean transitioning;
    private final boolean visible;

    /**
     * Parameters are positional and run transitioning, dragging, active, covered, touchEpoch,
     * visible, refreshEpoch, not the field order. Swapping two booleans at a call site compiles
     * silently.
     */
    public BannerGateInputs(boolean transitioning, boolean dragging, boolean active, boolean covered, int touchEpoch, boolean visible, int refreshEpoch) {
        this.transitioning = transitioning;
        this.dragging = dragging;
        this.active = active;
        this.covered = covered;
        this.touchEpoch = touchEpoch;
        this.visible = visible;
        this.refreshEpoch = refreshEpoch;
    }

    public final boolean getActive() {
        return this.active;
    }

    public final boolean getCovered() {
        return this.covered;
    }

    public final boolean getDragging() {
        return this.dragging;
    }

    public final int getRefreshEpoch() {
        return this.refreshEpoch;
    }

    public final int getTouchEpoch() {
        return this.touchEpoch;
    }

    public final boolean getTransitioning() {
        return this.transitioning;
    }

    public final boolean getVisible() {
        return this.visible;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BannerGateInputs)) {
            return false;
        }
        BannerGateInputs bannerGateInputs = (BannerGateInputs) other;
        // Fields are compared in constructor-parameter order, and every field counts. A
        // refreshEpoch or touchEpoch bumped by one is enough to make the instances unequal even
        // when every flag matches.
        return this.transitioning == bannerGateInputs.transitioning && this.dragging == bannerGateInputs.dragging && this.active == bannerGateInputs.active && this.covered == bannerGateInputs.covered && this.touchEpoch == bannerGateInputs.touchEpoch && this.visible == bannerGateInputs.visible && this.refreshEpoch == bannerGateInputs.refreshEpoch;
    }

    public int hashCode() {
        // Each field is folded in by multiplying by 31 and adding, in parameter order.
        // Boolean.hashCode gives 1231 for true and 1237 for false. The int arithmetic can overflow
        // and wraps silently, which is harmless for hashing.
        return (((((((((((Boolean.hashCode(this.transitioning) * 31) + Boolean.hashCode(this.dragging)) * 31) + Boolean.hashCode(this.active)) * 31) + Boolean.hashCode(this.covered)) * 31) + Integer.hashCode(this.touchEpoch)) * 31) + Boolean.hashCode(this.visible)) * 31) + Integer.hashCode(this.refreshEpoch);
    }

    public String toString() {
        // Lists the fields in parameter order, matching equals and hashCode.
        return "BannerGateInputs(transitioning=" + this.transitioning + ", dragging=" + this.dragging + ", active=" + this.active + ", covered=" + this.covered + ", touchEpoch=" + this.touchEpoch + ", visible=" + this.visible + ", refreshEpoch=" + this.refreshEpoch + ")";
    }
}
