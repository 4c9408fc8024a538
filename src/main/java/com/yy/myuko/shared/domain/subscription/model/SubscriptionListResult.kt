/*
 * Holds one page of subscribed videos plus paging totals.
 */
package com.yy.myuko.shared.domain.subscription.model

data class SubscriptionListResult(
    val videos: List<SubscriptionVideo>,
    private val totalCount: Long,
    val totalPages: Int,
)
