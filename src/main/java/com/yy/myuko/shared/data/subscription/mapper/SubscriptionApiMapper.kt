/*
 * Maps the subscription list API response and each of its items into domain models.
 */
package com.yy.myuko.shared.data.subscription.mapper

import com.yy.myuko.shared.data.subscription.model.MySubscriptionsResponseData
import com.yy.myuko.shared.data.subscription.model.SubscriptionVideoApiItem
import com.yy.myuko.shared.domain.subscription.model.SubscriptionListResult
import com.yy.myuko.shared.domain.subscription.model.SubscriptionVideo

/**
 * A missing list or missing page info yields an empty list and zero totals instead of nulls.
 */
fun MySubscriptionsResponseData.toDomain(): SubscriptionListResult {
    return SubscriptionListResult(
        videos = list?.map { it.toDomain() } ?: emptyList(),
        totalCount = pageInfo?.total ?: 0L,
        totalPages = pageInfo?.pages ?: 0,
    )
}

/**
 * Only an isFinished value of exactly 1 marks completion; 0 or any other value gives false.
 */
fun SubscriptionVideoApiItem.toDomain(): SubscriptionVideo {
    return SubscriptionVideo(
        id = id,
        title = title,
        coverUrl = coverUrl,
        totalEpisodes = totalEpisodes,
        currentEpisodes = currentEpisodes,
        isFinished = isFinished == 1,
        updateSchedule = updateSchedule,
    )
}
