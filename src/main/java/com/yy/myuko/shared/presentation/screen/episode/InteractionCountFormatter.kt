/*
 * Turns a like or favourite count into a short Chinese display string, with the unit chosen by
 * size.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.core.lang.extension.toTenThousandString
import com.yy.myuko.core.lang.math.RoundingMode

/**
 * 点赞/收藏等互动数字的中文展示。
 *
 * - ≤0     ：显示 "0"。
 * - <10000 ：直接显示整数（"3" / "256" / "9999"）。
 * - ≥1 万  ：toTenThousandString 用 Floor 向下舍入到 1 位小数 "x.y万"；0 小数时省略为 "x万"。
 *            例：12000 → "1.2万"；100000 → "10万"。
 * - ≥1 亿  ：截断到 1 位小数 "x.y亿"；0 小数时省略为 "x亿"。
 */
fun formatInteractionCount(count: Long): String {
    if (count <= 0) {
        return "0"
    }
    // This check comes before the ten-thousand branch, so counts of one hundred million and up
    // never reach toTenThousandString.
    if (count >= 100000000) {
        val yi = count / 100000000L
        // Integer division truncates to one decimal: 123,456,789 gives yi 1 and decimal
        // 23,456,789 / 10,000,000 = 2, so "1.2亿"; 200,000,000 gives decimal 0 and "2亿".
        val decimal = (count % 100000000L) / 10000000L
        if (decimal == 0L) {
            return "${yi}亿"
        }
        return "$yi.${decimal}亿"
    }
    if (count >= 10000) {
        return count.toTenThousandString(RoundingMode.Floor(1)).removeSuffix(".0") + "万"
    }
    return count.toString()
}

/**
 * Int 重载，转发到 [Long] 版本。
 */
fun formatInteractionCount(count: Int): String =
    // Widening int to long cannot overflow, so both overloads give the same text for the same
    // value, and negatives still give "0".
    formatInteractionCount(count.toLong())
