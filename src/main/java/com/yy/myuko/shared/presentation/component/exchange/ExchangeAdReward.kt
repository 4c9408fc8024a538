/*
 * Describes an ad reward that grants hours of a target membership level, with text for showing its
 * duration.
 */
package com.yy.myuko.shared.presentation.component.exchange

import androidx.compose.runtime.Stable

@Stable
data class ExchangeAdReward(
    val targetLevelId: String,
    val rewardHours: Float,
    val canClaimToday: Boolean,
) {
    /**
     * Whole values drop the decimal: 2.0 gives "2", while 1.5 gives "1.5".
     */
    val durationText: String
        get() = if (rewardHours == rewardHours.toInt().toFloat()) {
            rewardHours.toInt().toString()
        } else {
            rewardHours.toString()
        }
}
