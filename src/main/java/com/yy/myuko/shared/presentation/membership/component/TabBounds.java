/*
 * Immutable value pairing a float horizontal position with an int width. It has value-based
 * equality, hashing and a readable text form.
 */
package com.yy.myuko.shared.presentation.membership.component;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class TabBounds {
    private final float x;
    private final int width;

    public TabBounds(float x, int width) {
        this.x = x;
        this.width = width;
    }

    public final int getWidth() {
        return width;
    }

    public final float getX() {
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TabBounds)) {
            return false;
        }
        TabBounds bounds = (TabBounds) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f. This matches
        // Float.hashCode, so equal objects always hash alike.
        if (Float.compare(x, bounds.x) != 0) {
            return false;
        }
        return width == bounds.width;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(x) * 31 + Integer.hashCode(width);
    }

    @Override
    public String toString() {
        return "TabBounds(x=" + x + ", width=" + width + ")";
    }
}
