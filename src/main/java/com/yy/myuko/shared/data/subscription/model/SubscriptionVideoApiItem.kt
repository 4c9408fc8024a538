/*
 * Wire models for the my-subscriptions list, one video and its paging info. Every field takes a
 * default when its key is absent.
 */
package com.yy.myuko.shared.data.subscription.model

import kotlinx.serialization.Serializable

/** 我的订阅列表中的一部视频；isFinished 为 1 表示完结。 */
@Serializable
data class SubscriptionVideoApiItem(
    val id: String = "",
    val title: String = "",
    val coverUrl: String = "",
    val totalEpisodes: Int = 0,
    val currentEpisodes: Int = 0,
    val isFinished: Int = 0,
    val updateSchedule: String = "",
)

/**
 * Missing keys decode as a total of 0 and 0 pages.
 */
@Serializable
data class SubscriptionPageInfo(
    val total: Long = 0,
    val pages: Int = 0,
)
