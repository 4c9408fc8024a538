package com.yy.myuko.shared.domain.welfare.model

/**
 * 福利中心聚合结果。
 */
data class WelfareHub(
    val activities: List<WelfareActivity>,
    val totalActivities: Int,
)
