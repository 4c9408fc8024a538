/*
 * Serializable welfare hub snapshot: activity snapshots, capped at 20 by welfareHubSnapOf, plus
 * the uncapped total count.
 */
package com.yy.myuko.shared.presentation.screen.welfare.hub

import kotlinx.serialization.Serializable

@Serializable
data class WelfareHubSnap(
    /** 活动列表(最多 20 条) */
    val activities: List<WelfareActivitySnap>,
    /** 活动总数 */
    val totalActivities: Int,
)
