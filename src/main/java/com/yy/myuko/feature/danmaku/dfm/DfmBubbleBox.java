/*
 * Immutable geometry for a resizable bubble body: four insets (left, top, right, bottom) and a
 * minimum width and height. It stores the six floats as given and gives them value semantics
 * through equals, hashCode and toString. The values are not checked against one another, so insets
 * larger than the minimum size are kept as they are.
 */
package com.yy.myuko.feature.danmaku.dfm;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Resizable bubble body geometry for DFM 9-slice rendering.
 */
@StabilityInferred(parameters = 1)
public final class DfmBubbleBox {
    private final float insetBottom;
    private final float insetLeft;
    private final float insetRight;
    private final float insetTop;
    private final float minHeight;
    private final float minWidth;

    /**
     * Arguments run left, top, right, bottom, then minWidth and minHeight. Equals, hashCode and
     * toString use this same order, not the alphabetical field order.
     */
    public DfmBubbleBox(float insetLeft, float insetTop, float insetRight, float insetBottom, float minWidth, float minHeight) {
        this.insetLeft = insetLeft;
        this.insetTop = insetTop;
        this.insetRight = insetRight;
        this.insetBottom = insetBottom;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
    }

    public final float getInsetBottom() {
        return this.insetBottom;
    }

    public final float getInsetLeft() {
        return this.insetLeft;
    }

    public final float getInsetRight() {
        return this.insetRight;
    }

    public final float getInsetTop() {
        return this.insetTop;
    }

    public final float getMinHeight() {
        return this.minHeight;
    }

    public final float getMinWidth() {
        return this.minWidth;
    }

    /**
     * Float.compare makes NaN equal to itself and separates 0.0f from -0.0f, matching
     * Float.hashCode below, so equal boxes always hash alike.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DfmBubbleBox)) {
            return false;
        }
        DfmBubbleBox box = (DfmBubbleBox) other;
        if (Float.compare(this.insetLeft, box.insetLeft) != 0) {
            return false;
        }
        if (Float.compare(this.insetTop, box.insetTop) != 0) {
            return false;
        }
        if (Float.compare(this.insetRight, box.insetRight) != 0) {
            return false;
        }
        if (Float.compare(this.insetBottom, box.insetBottom) != 0) {
            return false;
        }
        if (Float.compare(this.minWidth, box.minWidth) != 0) {
            return false;
        }
        return Float.compare(this.minHeight, box.minHeight) == 0;
    }

    public int hashCode() {
        // Folds the six fields with multiplier 31 in constructor order.
        return (((((((((Float.hashCode(this.insetLeft) * 31) + Float.hashCode(this.insetTop)) * 31) + Float.hashCode(this.insetRight)) * 31) + Float.hashCode(this.insetBottom)) * 31) + Float.hashCode(this.minWidth)) * 31) + Float.hashCode(this.minHeight);
    }

    public String toString() {
        return "DfmBubbleBox(insetLeft=" + this.insetLeft + ", insetTop=" + this.insetTop + ", insetRight=" + this.insetRight + ", insetBottom=" + this.insetBottom + ", minWidth=" + this.minWidth + ", minHeight=" + this.minHeight + ")";
    }
}
