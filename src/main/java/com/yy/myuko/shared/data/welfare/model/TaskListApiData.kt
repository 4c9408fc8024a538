/*
 * Holds one decoded response carrying a coin balance, VIP status and label, a redeem target, a
 * task list and sign-in day counts.
 */
package com.yy.myuko.shared.data.welfare.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills absent keys with zero, false, empty
 * text or an empty task list instead of failing.
 */
@Serializable
data class TaskListApiData(
    val coinBalance: Long = 0,
    val vipStatus: Int = 0,
    val vipLabel: String = "",
    val vipExpireTime: String = "",
    val redeemTargetCoins: Long = 0,
    val redeemTargetLabel: String = "",
    val tasks: List<TaskApiItem> = emptyList(),
    val todaySigned: Boolean = false,
    val currentSignDays: Int = 0,
    val continuousSignDays: Int = 0,
    val viewCredit: Long = 0,
)
