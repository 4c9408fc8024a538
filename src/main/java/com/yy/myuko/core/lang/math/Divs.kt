package com.yy.myuko.core.lang.math

import java.math.BigDecimal

fun ceilDiv(dividend: Int, divisor: Int): Int {
    require(divisor > 0) { "divisor must be positive, but was $divisor" }
    // For non-negative dividends this rounds up: 7 and 2 give (7+1)/2 = 4.
    return (dividend + divisor - 1) / divisor
}

/**
 * Rounds to [mode]'s decimal count: Floor toward negative infinity, HalfUp half away from zero.
 */
fun Double.roundBy(mode: RoundingMode): Double {
    val javaMode = when (mode) {
        is RoundingMode.Floor -> java.math.RoundingMode.FLOOR
        is RoundingMode.HalfUp -> java.math.RoundingMode.HALF_UP
    }
    return BigDecimal(toString()).setScale(mode.decimal, javaMode).toDouble()
}
