/*
 * Immutable result of a DFM bake layout: an overall width and height, a position for the
 * decoration, and position plus size for the text, bubble and avatar boxes, sixteen floats in all.
 * Values are stored exactly as passed, with no checks on sign, overlap or bounds, so callers own
 * their consistency. Equals, hashCode and toString cover every field in constructor order. Two
 * layouts are equal only when all sixteen values match under Float.compare.
 */
package com.yy.myuko.feature.danmaku.dfm;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Pure-data layout output for DFM baking.
 */
@StabilityInferred(parameters = 1)
public final class DfmBakeLayout {
    /**
     * Fields are declared in alphabetical order. The constructor, equals, hashCode and toString
     * use a different grouped order that starts with width and height.
     */
    private final float avatarHeight;
    private final float avatarWidth;
    private final float avatarX;
    private final float avatarY;
    private final float bubbleHeight;
    private final float bubbleWidth;
    private final float bubbleX;
    private final float bubbleY;
    /**
     * The decoration carries a position only; no width or height is stored for it.
     */
    private final float decorationX;
    private final float decorationY;
    private final float height;
    private final float textHeight;
    private final float textWidth;
    private final float textX;
    private final float textY;
    private final float width;

    /**
     * Sixteen positional floats: width, height, decoration x and y, then x, y, width and height
     * for text, then bubble, then avatar. Swapping two adjacent arguments still compiles, so check
     * the order at every call site.
     */
    public DfmBakeLayout(float width, float height, float decorationX, float decorationY, float textX, float textY, float textWidth, float textHeight, float bubbleX, float bubbleY, float bubbleWidth, float bubbleHeight, float avatarX, float avatarY, float avatarWidth, float avatarHeight) {
        this.width = width;
        this.height = height;
        this.decorationX = decorationX;
        this.decorationY = decorationY;
        this.textX = textX;
        this.textY = textY;
        this.textWidth = textWidth;
        this.textHeight = textHeight;
        this.bubbleX = bubbleX;
        this.bubbleY = bubbleY;
        this.bubbleWidth = bubbleWidth;
        this.bubbleHeight = bubbleHeight;
        this.avatarX = avatarX;
        this.avatarY = avatarY;
        this.avatarWidth = avatarWidth;
        this.avatarHeight = avatarHeight;
    }

    public final float getAvatarHeight() {
        return this.avatarHeight;
    }

    public final float getAvatarWidth() {
        return this.avatarWidth;
    }

    public final float getAvatarX() {
        return this.avatarX;
    }

    public final float getAvatarY() {
        return this.avatarY;
    }

    public final float getBubbleHeight() {
        return this.bubbleHeight;
    }

    public final float getBubbleWidth() {
        return this.bubbleWidth;
    }

    public final float getBubbleX() {
        return this.bubbleX;
    }

    public final float getBubbleY() {
        return this.bubbleY;
    }

    public final float getDecorationX() {
        return this.decorationX;
    }

    public final float getDecorationY() {
        return this.decorationY;
    }

    public final float getHeight() {
        return this.height;
    }

    public final float getTextHeight() {
        return this.textHeight;
    }

    public final float getTextWidth() {
        return this.textWidth;
    }

    public final float getTextX() {
        return this.textX;
    }

    public final float getTextY() {
        return this.textY;
    }

    public final float getWidth() {
        return this.width;
    }

    /**
     * Compares fields one by one with Float.compare in constructor order and returns false at the
     * first mismatch. NaN matches NaN, and 0.0f differs from -0.0f.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DfmBakeLayout)) {
            return false;
        }
        DfmBakeLayout layout = (DfmBakeLayout) other;
        if (Float.compare(this.width, layout.width) != 0) {
            return false;
        }
        if (Float.compare(this.height, layout.height) != 0) {
            return false;
        }
        if (Float.compare(this.decorationX, layout.decorationX) != 0) {
            return false;
        }
        if (Float.compare(this.decorationY, layout.decorationY) != 0) {
            return false;
        }
        if (Float.compare(this.textX, layout.textX) != 0) {
            return false;
        }
        if (Float.compare(this.textY, layout.textY) != 0) {
            return false;
        }
        if (Float.compare(this.textWidth, layout.textWidth) != 0) {
            return false;
        }
        if (Float.compare(this.textHeight, layout.textHeight) != 0) {
            return false;
        }
        if (Float.compare(this.bubbleX, layout.bubbleX) != 0) {
            return false;
        }
        if (Float.compare(this.bubbleY, layout.bubbleY) != 0) {
            return false;
        }
        if (Float.compare(this.bubbleWidth, layout.bubbleWidth) != 0) {
            return false;
        }
        if (Float.compare(this.bubbleHeight, layout.bubbleHeight) != 0) {
            return false;
        }
        if (Float.compare(this.avatarX, layout.avatarX) != 0) {
            return false;
        }
        if (Float.compare(this.avatarY, layout.avatarY) != 0) {
            return false;
        }
        if (Float.compare(this.avatarWidth, layout.avatarWidth) != 0) {
            return false;
        }
        return Float.compare(this.avatarHeight, layout.avatarHeight) == 0;
    }

    public int hashCode() {
        // Folds all sixteen Float.hashCode values with multiplier 31 in constructor order. A new
        // field must be added here and in equals together to keep the two consistent.
        return (((((((((((((((((((((((((((((Float.hashCode(this.width) * 31) + Float.hashCode(this.height)) * 31) + Float.hashCode(this.decorationX)) * 31) + Float.hashCode(this.decorationY)) * 31) + Float.hashCode(this.textX)) * 31) + Float.hashCode(this.textY)) * 31) + Float.hashCode(this.textWidth)) * 31) + Float.hashCode(this.textHeight)) * 31) + Float.hashCode(this.bubbleX)) * 31) + Float.hashCode(this.bubbleY)) * 31) + Float.hashCode(this.bubbleWidth)) * 31) + Float.hashCode(this.bubbleHeight)) * 31) + Float.hashCode(this.avatarX)) * 31) + Float.hashCode(this.avatarY)) * 31) + Float.hashCode(this.avatarWidth)) * 31) + Float.hashCode(this.avatarHeight);
    }

    public String toString() {
        // Lists every field by name in constructor order.
        return "DfmBakeLayout(width=" + this.width + ", height=" + this.height + ", decorationX=" + this.decorationX + ", decorationY=" + this.decorationY + ", textX=" + this.textX + ", textY=" + this.textY + ", textWidth=" + this.textWidth + ", textHeight=" + this.textHeight + ", bubbleX=" + this.bubbleX + ", bubbleY=" + this.bubbleY + ", bubbleWidth=" + this.bubbleWidth + ", bubbleHeight=" + this.bubbleHeight + ", avatarX=" + this.avatarX + ", avatarY=" + this.avatarY + ", avatarWidth=" + this.avatarWidth + ", avatarHeight=" + this.avatarHeight + ")";
    }
}
