package com.yy.myuko.shared.data.ad.api

import com.yy.myuko.shared.domain.ad.ClaimResult
import kotlinx.serialization.Serializable

/** Answer to a reward claim; absent keys take the defaults. */
@Serializable
data class ClaimRewardResponse(
    val status: String = "",
    val amount: Long = 0,
    val rewardType: String = "",
    val adToken: String? = null,
    val message: String = "",
) {
    fun toDomain(): ClaimResult = ClaimResult(status, amount, rewardType, adToken, message)
}
