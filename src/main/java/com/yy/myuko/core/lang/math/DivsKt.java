package com.yy.myuko.core.lang.math;

public final class DivsKt {
    public static final int ceilDiv(int dividend, int divisor) {
        if (divisor > 0) {
            // For non-negative dividends this rounds up: 7 and 2 give (7+1)/2 = 4.
            return (dividend + divisor - 1) / divisor;
        }
        throw new IllegalArgumentException(("divisor must be positive, but was " + divisor).toString());
    }
}
