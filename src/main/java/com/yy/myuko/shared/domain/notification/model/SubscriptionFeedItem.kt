package com.yy.myuko.shared.domain.notification.model

/** 订阅流 item：订阅快照 + 最新集号 + 已读标志 + 最终生效线路。 */
data class SubscriptionFeedItem(
    val videoId: String,
    val title: String,
    val cover: String,
    val episodeFrom: Int,
    val episodeTo: Int,
    val totalEpisode: Int,
    val isFinished: Boolean,
    val isRead: Boolean,
    val lineId: String,
    val effectiveLineId: String,
    val lineFellBack: Boolean,
    val updatedAt: Long
)
