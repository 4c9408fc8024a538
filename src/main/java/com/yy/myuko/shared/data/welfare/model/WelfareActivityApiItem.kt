/*
 * Carries one activity record decoded by kotlinx.serialization, keeping types, quotas and start
 * and end times as raw numbers.
 */
package com.yy.myuko.shared.data.welfare.model

import kotlinx.serialization.Serializable

/**
 * No property has a default, so any missing JSON key fails decoding.
 */
@Serializable
data class WelfareActivityApiItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val coverUrl: String,
    val activityType: Int,
    val rewardType: Int,
    val rewardAmount: Int,
    val totalQuota: Int,
    val remainingQuota: Int,
    val perUserLimit: Int,
    val startAt: Long,
    val endAt: Long,
    val claimed: Boolean,
    val claimCount: Int,
)
