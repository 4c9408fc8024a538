/*
 * Package-private immutable pair of floats, a start and a width, with value equality that uses
 * Float.compare.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.header;

import androidx.compose.runtime.Immutable;

/**
 * Where one tab sits along the row: its [start] and [width].
 */
@Immutable
final class TabBounds {
    private final float start;
    private final float width;

    /**
     * Stored as given, with no check, so a negative width is kept. The end position (start +
     * width) is not kept here.
     */
    public TabBounds(float start, float width) {
        this.start = start;
        this.width = width;
    }

    public final float getStart() {
        return this.start;
    }

    public final float getWidth() {
        return this.width;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TabBounds)) {
            return false;
        }
        TabBounds tabBounds = (TabBounds) other;
        // Float.compare makes NaN equal to NaN and 0.0f unequal to -0.0f, matching Float.hashCode
        // below.
        return Float.compare(this.start, tabBounds.start) == 0 && Float.compare(this.width, tabBounds.width) == 0;
    }

    public int hashCode() {
        // Example: start=0f hashes to 0, so the result is just Float.hashCode(width).
        return (Float.hashCode(this.start) * 31) + Float.hashCode(this.width);
    }

    public String toString() {
        return "TabBounds(start=" + this.start + ", width=" + this.width + ")";
    }
}
