/*
 * Holds a review reward amount and renders it as prompt text showing at most one decimal place.
 */
package com.yy.myuko.shared.domain.review.usecase

import kotlin.math.roundToInt

data class ReviewRewardHint(
    val amount: Float,
) {
    val text: String
        get() = "优质影评可获 ${formatAmount(amount)} 金币"

    private fun formatAmount(value: Float): String {
        // Rounds to tenths first, so 1.5 gives 15 and renders "1.5", while 3.0 gives 30 and
        // renders "3".
        val scaled = (value * 10f).roundToInt()
        val tenths = scaled % 10
        val whole = scaled / 10

        return if (tenths == 0) {
            whole.toString()
        } else {
            "$whole.$tenths"
        }
    }
}
