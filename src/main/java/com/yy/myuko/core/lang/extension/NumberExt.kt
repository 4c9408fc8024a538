package com.yy.myuko.core.lang.extension

import com.yy.myuko.core.lang.math.RoundingMode
import com.yy.myuko.core.lang.math.roundBy

private fun formatDecimal(value: Double, decimal: Int): String {
    val valStr = value.toString()
    if (!valStr.contains('.')) {
        return if (decimal > 0) "${valStr}.${"0".repeat(decimal)}" else valStr
    }
    val split = valStr.split('.')
    val integerPart = split[0]
    val decimalPart = split[1]
    return when {
        decimal == 0 -> integerPart
        // Pads with zeros: "1.5" with decimal 2 gives "1.50".
        decimalPart.length < decimal -> "$integerPart.${decimalPart}${"0".repeat(decimal - decimalPart.length)}"
        // Extra digits are cut, not rounded: "3.14159" with decimal 2 gives "3.14".
        decimalPart.length > decimal -> "$integerPart.${decimalPart.take(decimal)}"
        else -> valStr
    }
}

fun Number.toTenThousandString(roundingMode: RoundingMode = RoundingMode.HalfUp(2)): String =
    toUnitString(NumberUnit.TenThousand, roundingMode)

fun Number.toUnitString(unit: NumberUnit, roundingMode: RoundingMode): String {
    val num = this.toDouble()
    val decimal = roundingMode.decimal
    // Zero skips the division and rounding, giving "0" with decimal zeros after a point, e.g. "0.00" for
    // the default HalfUp(2), or plain "0" when decimal is zero.
    if (num == 0.0) return if (decimal > 0) "0.${"0".repeat(decimal)}" else "0"
    val rounding = (num / unit.value).roundBy(roundingMode)
    return formatDecimal(rounding, decimal)
}

/** Unit a number is divided by before formatting. */
enum class NumberUnit(val value: Double) {
    TenThousand(10_000.0),
}

/** [value] with one decimal, e.g. 1.5f gives "1.5". */
fun String.Companion.format1f(value: Float): String = String.format(java.util.Locale.ROOT, "%.1f", value)
