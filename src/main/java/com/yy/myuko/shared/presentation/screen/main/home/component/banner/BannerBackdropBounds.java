/*
 * Immutable value of three integers, an x and y position and a height, compared field by field.
 * Only y and height have getters; x is read solely by equals, hashCode and toString.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class BannerBackdropBounds {
    private final int x;
    private final int y;
    private final int height;

    /**
     * Values are stored as given, with no check, so negative or zero values are kept.
     */
    public BannerBackdropBounds(int x, int y, int height) {
        this.x = x;
        this.y = y;
        this.height = height;
    }

    public final int getY() {
        return this.y;
    }

    public final int getHeight() {
        return this.height;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BannerBackdropBounds)) {
            return false;
        }
        BannerBackdropBounds bounds = (BannerBackdropBounds) other;
        // x takes part in equality even without a getter, so two bounds with the same y and height
        // but different x are unequal.
        return this.x == bounds.x && this.y == bounds.y && this.height == bounds.height;
    }

    public int hashCode() {
        // Integer.hashCode returns the int itself, so x=1, y=2, height=3 gives (1*31+2)*31+3 =
        // 1026.
        return (((Integer.hashCode(this.x) * 31) + Integer.hashCode(this.y)) * 31) + Integer.hashCode(this.height);
    }

    public String toString() {
        return "BannerBackdropBounds(x=" + this.x + ", y=" + this.y + ", height=" + this.height + ")";
    }
}
