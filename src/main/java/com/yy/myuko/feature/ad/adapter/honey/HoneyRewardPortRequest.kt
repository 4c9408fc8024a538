/*
 * Carries a placement id, an optional user id and string options.
 */
package com.yy.myuko.feature.ad.adapter.honey

data class HoneyRewardPortRequest(
    val placementId: String,
    val userId: String?,
    val options: Map<String, String>,
)
