/*
 * Bundles subscription feed items that share one date string, in list order.
 */
package com.yy.myuko.shared.domain.notification.model

data class SubscriptionFeedGroup(
    val date: String,
    val items: List<SubscriptionFeedItem>
)
