/*
 * Wraps the decoded activity list together with a separately sent total count.
 */
package com.yy.myuko.shared.data.welfare.model

import kotlinx.serialization.Serializable

@Serializable
data class WelfareHubApiData(
    val activities: List<WelfareActivityApiItem>,
    val totalActivities: Int,
)
