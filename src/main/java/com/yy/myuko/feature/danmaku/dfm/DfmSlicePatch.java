/*
 * Immutable record of one 9-slice piece: a source rectangle given by left, top, right and bottom
 * edges, and the destination rectangle it maps to, given the same way. The eight floats are stored
 * as passed, with no check that left is below right or top below bottom. The class provides value
 * equality, hashing and a readable toString.
 */
package com.yy.myuko.feature.danmaku.dfm;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * One baked 9-slice patch in source-texture space plus destination bubble space.
 */
@StabilityInferred(parameters = 1)
public final class DfmSlicePatch {
    private final float dstBottom;
    private final float dstLeft;
    private final float dstRight;
    private final float dstTop;
    private final float srcBottom;
    private final float srcLeft;
    private final float srcRight;
    private final float srcTop;

    /**
     * All four source edges come first, then all four destination edges, each in left, top, right,
     * bottom order. The fields are declared alphabetically, so follow this signature rather than
     * the declarations.
     */
    public DfmSlicePatch(float srcLeft, float srcTop, float srcRight, float srcBottom, float dstLeft, float dstTop, float dstRight, float dstBottom) {
        this.srcLeft = srcLeft;
        this.srcTop = srcTop;
        this.srcRight = srcRight;
        this.srcBottom = srcBottom;
        this.dstLeft = dstLeft;
        this.dstTop = dstTop;
        this.dstRight = dstRight;
        this.dstBottom = dstBottom;
    }

    public final float getDstBottom() {
        return this.dstBottom;
    }

    public final float getDstLeft() {
        return this.dstLeft;
    }

    public final float getDstRight() {
        return this.dstRight;
    }

    public final float getDstTop() {
        return this.dstTop;
    }

    public final float getSrcBottom() {
        return this.srcBottom;
    }

    public final float getSrcLeft() {
        return this.srcLeft;
    }

    public final float getSrcRight() {
        return this.srcRight;
    }

    public final float getSrcTop() {
        return this.srcTop;
    }

    /**
     * Compares the source edges and then the destination edges with Float.compare, stopping at the
     * first mismatch. NaN equals NaN, and 0.0f differs from -0.0f.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DfmSlicePatch)) {
            return false;
        }
        DfmSlicePatch patch = (DfmSlicePatch) other;
        if (Float.compare(this.srcLeft, patch.srcLeft) != 0) {
            return false;
        }
        if (Float.compare(this.srcTop, patch.srcTop) != 0) {
            return false;
        }
        if (Float.compare(this.srcRight, patch.srcRight) != 0) {
            return false;
        }
        if (Float.compare(this.srcBottom, patch.srcBottom) != 0) {
            return false;
        }
        if (Float.compare(this.dstLeft, patch.dstLeft) != 0) {
            return false;
        }
        if (Float.compare(this.dstTop, patch.dstTop) != 0) {
            return false;
        }
        if (Float.compare(this.dstRight, patch.dstRight) != 0) {
            return false;
        }
        return Float.compare(this.dstBottom, patch.dstBottom) == 0;
    }

    public int hashCode() {
        // Folds with multiplier 31 in constructor order. It stays consistent with equals because
        // Float.hashCode and Float.compare both treat every NaN alike and tell -0.0f apart from
        // 0.0f.
        return (((((((((((((Float.hashCode(this.srcLeft) * 31) + Float.hashCode(this.srcTop)) * 31) + Float.hashCode(this.srcRight)) * 31) + Float.hashCode(this.srcBottom)) * 31) + Float.hashCode(this.dstLeft)) * 31) + Float.hashCode(this.dstTop)) * 31) + Float.hashCode(this.dstRight)) * 31) + Float.hashCode(this.dstBottom);
    }

    public String toString() {
        return "DfmSlicePatch(srcLeft=" + this.srcLeft + ", srcTop=" + this.srcTop + ", srcRight=" + this.srcRight + ", srcBottom=" + this.srcBottom + ", dstLeft=" + this.dstLeft + ", dstTop=" + this.dstTop + ", dstRight=" + this.dstRight + ", dstBottom=" + this.dstBottom + ")";
    }
}
