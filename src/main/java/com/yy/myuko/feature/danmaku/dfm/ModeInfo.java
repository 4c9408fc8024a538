/*
 * Immutable value for one display mode: its id, pixel width, pixel height and refresh rate.
 * Equality, hashing and the text form all use the four fields, so two modes match only when every
 * field matches.
 */
package com.yy.myuko.feature.danmaku.dfm;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * 显示器的一个分辨率/刷新率模式.
 */
@StabilityInferred(parameters = 1)
public final class ModeInfo {

    private final int id;

    private final int width;

    private final int height;

    private final float refreshRate;

    public ModeInfo(int id, int width, int height, float refreshRate) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.refreshRate = refreshRate;
    }
    public final int getHeight() {
        return this.height;
    }

    public final int getId() {
        return this.id;
    }

    public final float getRefreshRate() {
        return this.refreshRate;
    }

    public final int getWidth() {
        return this.width;
    }

    /**
     * Compares id, width and height in that order, then the refresh rate with Float.compare.
     * Unlike ==, Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof ModeInfo)) {
            return false;
        } else {
            ModeInfo info = (ModeInfo) o;
            if (this.id != info.id) {
                return false;
            } else if (this.width != info.width) {
                return false;
            } else if (this.height != info.height) {
                return false;
            } else {
                return Float.compare(this.refreshRate, info.refreshRate) == 0;
            }
        }
    }

    /**
     * Folds the four field hashes with multiplier 31, using the same fields as equals so equal
     * modes always hash alike.
     */
    public int hashCode() {
        return ((Integer.hashCode(this.id) * 31 + Integer.hashCode(this.width)) * 31 + Integer.hashCode(this.height)) * 31 + Float.hashCode(this.refreshRate);
    }

    public String toString() {
        return "ModeInfo(id=" + this.id + ", width=" + this.width + ", height=" + this.height + ", refreshRate=" + this.refreshRate + ")";
    }
}
