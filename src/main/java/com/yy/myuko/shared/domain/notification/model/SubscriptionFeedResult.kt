/*
 * Holds one page of dated feed groups plus overall item and page totals.
 */
package com.yy.myuko.shared.domain.notification.model

data class SubscriptionFeedResult(
    val groups: List<SubscriptionFeedGroup>,
    val totalCount: Long,
    val totalPages: Int
)
