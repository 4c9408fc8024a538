package com.yy.myuko.shared.presentation.screen.welfare.hub

import com.yy.myuko.shared.domain.welfare.model.WelfareActivity

/**
 * 福利聚合页快照。`activities` 只取前 20 条。
 */
internal fun welfareHubSnapOf(
    activities: List<WelfareActivity>,
    totalActivities: Int,
): WelfareHubSnap = WelfareHubSnap(
    activities = activities.take(20).map { WelfareActivitySnap.of(it) },
    totalActivities = totalActivities,
)
