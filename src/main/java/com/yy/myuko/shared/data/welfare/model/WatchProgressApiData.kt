/*
 * Serializable watch progress: watched versus target seconds, grant flags and reward; a missing
 * counted field decodes as true.
 */
package com.yy.myuko.shared.data.welfare.model

import kotlinx.serialization.Serializable

@Serializable
data class WatchProgressApiData(
    val watchedSeconds: Int,
    val targetSeconds: Int,
    val granted: Boolean,
    val counted: Boolean = true,
    val rewardType: Int,
    val rewardAmount: Long,
)
