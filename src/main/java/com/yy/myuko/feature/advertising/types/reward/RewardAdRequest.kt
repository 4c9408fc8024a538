package com.yy.myuko.feature.advertising.types.reward

/**
 * Plain value holder with no defaults or checks on its fields.
 */
data class RewardAdRequest(
    val placementId: String,
    val userId: String?,
    val options: Map<String, Any?>,
)
