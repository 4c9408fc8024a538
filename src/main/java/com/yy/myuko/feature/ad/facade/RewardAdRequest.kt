/*
 * A reward ad request: the placement id is required, while the user id and the options map are
 * optional.
 */
package com.yy.myuko.feature.ad.facade

data class RewardAdRequest(
    val placementId: String,
    val userId: String? = null,
    val options: Map<String, AdValue> = emptyMap(),
)
