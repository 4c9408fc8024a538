/*
 * Immutable value holding x, y, alpha and two rotation angles, with equals, hashCode and toString
 * covering all five fields.
 */
package com.yy.myuko.feature.danmaku.api;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Position, alpha and rotation of a positioned danmaku frame.
 */
@StabilityInferred(parameters = 1)
public final class PositionedFrame {
    private final float alpha;
    private final float rotateY;
    private final float rotateZ;
    private final float x;
    private final float y;

    /**
     * Arguments run x, y, alpha, rotateZ, rotateY, with rotateZ before rotateY, which differs from
     * the field declaration order; positional callers must follow this order.
     */
    public PositionedFrame(float x, float y, float alpha, float rotateZ, float rotateY) {
        this.x = x;
        this.y = y;
        this.alpha = alpha;
        this.rotateZ = rotateZ;
        this.rotateY = rotateY;
    }

    public final float getAlpha() {
        return this.alpha;
    }

    public final float getRotateY() {
        return this.rotateY;
    }

    public final float getRotateZ() {
        return this.rotateZ;
    }

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }

    /**
     * Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==. This
     * keeps equals consistent with Float.hashCode.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PositionedFrame)) {
            return false;
        }
        PositionedFrame positionedFrame = (PositionedFrame) other;
        if (Float.compare(this.x, positionedFrame.x) != 0) {
            return false;
        }
        if (Float.compare(this.y, positionedFrame.y) != 0) {
            return false;
        }
        if (Float.compare(this.alpha, positionedFrame.alpha) != 0) {
            return false;
        }
        if (Float.compare(this.rotateZ, positionedFrame.rotateZ) != 0) {
            return false;
        }
        return Float.compare(this.rotateY, positionedFrame.rotateY) == 0;
    }

    public int hashCode() {
        // Folds the five fields with multiplier 31 in constructor order, the same order equals
        // checks them.
        return (((((((Float.hashCode(this.x) * 31) + Float.hashCode(this.y)) * 31) + Float.hashCode(this.alpha)) * 31) + Float.hashCode(this.rotateZ)) * 31) + Float.hashCode(this.rotateY);
    }

    public String toString() {
        return "PositionedFrame(x=" + this.x + ", y=" + this.y + ", alpha=" + this.alpha + ", rotateZ=" + this.rotateZ + ", rotateY=" + this.rotateY + ")";
    }
}
