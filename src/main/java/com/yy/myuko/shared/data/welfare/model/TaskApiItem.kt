/*
 * Holds one task record as decoded from JSON by kotlinx.serialization, including optional ladder
 * progress and step lists.
 */
package com.yy.myuko.shared.data.welfare.model

import kotlinx.serialization.Serializable

/**
 * Keys with defaults may be absent from the JSON, and nullable ones then decode to null. The
 * fields without defaults (id, name, taskType, rewardType, rewardAmount, dailyLimit, totalLimit)
 * must be present, or decoding throws.
 */
@Serializable
data class TaskApiItem(
    val id: String,
    val name: String,
    val tag: String = "",
    val taskType: Int,
    val taskCode: String? = null,
    val rewardType: Int,
    val rewardAmount: Double,
    val dailyLimit: Int,
    val totalLimit: Int,
    val icon: String = "",
    val description: String = "",
    val extendConfig: String = "",
    val sortOrder: Int = 0,
    val status: Int = 0,
    val completedCount: Int = 0,
    val reqVipLevel: Int = 0,
    val createdAt: String = "",
    val updatedAt: String = "",
    val display: String? = null,
    val progress: TaskLadderProgressApiData? = null,
    val steps: List<TaskStepApiItem>? = null,
    val rewardLevelName: String = "",
    val entryVisible: Boolean? = null,
)
