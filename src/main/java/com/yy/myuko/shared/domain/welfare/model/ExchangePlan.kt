/*
 * Holds an exchange plan and derives the duration text users see: whole days by default, or the
 * plan's own hour or day count when one is set.
 */
package com.yy.myuko.shared.domain.welfare.model

import kotlin.math.ceil

data class ExchangePlan(
    val id: String,
    val levelId: String,
    val durationHours: Float,
    val cost: Int,
    val originalPrice: Int = 0,
    val salePrice: Int = 0,
    val badgeText: String = "",
    val displayName: String = "",
    val originalDuration: Int = 0,
    val originalUnit: ExchangePlanDurationUnit = ExchangePlanDurationUnit.Unknown,
    val originalUnitLabel: String = "",
) {
    /**
     * Rounds hours up to whole days: 25h gives ceil(25/24) = 2, 24h gives 1, 0h gives 0.
     */
    val days: Int
        get() = ceil(durationHours / 24f).toInt()

    /**
     * Hour and Day plans show a positive originalDuration, so 12 with Hour shows 12, while 0 falls
     * back to days.
     */
    val displayDurationValue: Int
        get() = when (originalUnit) {
            ExchangePlanDurationUnit.Hour,
            ExchangePlanDurationUnit.Day -> originalDuration.takeIf { it > 0 } ?: days
            ExchangePlanDurationUnit.Month,
            ExchangePlanDurationUnit.Unknown -> days
        }

    /**
     * Only Hour with a positive duration gets its own label, so a Day plan with originalDuration 3
     * still uses the day label.
     */
    val displayDurationUnit: String
        get() = when {
            originalUnit == ExchangePlanDurationUnit.Hour && originalDuration > 0 ->
                originalUnitLabel.ifBlank { "小时" }
            else -> "天"
        }

    val durationText: String
        get() = "$displayDurationValue $displayDurationUnit"
}
