package com.yy.myuko.shared.domain.subscription

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.subscription.model.SubscriptionListResult

/** 追剧订阅。实现在 data 层。 */
interface SubscriptionRepository {
    /** 我的订阅，页码从 1 开始。 */
    suspend fun getMySubscriptions(page: Int, pageSize: Int): Either<DomainError, SubscriptionListResult>

    /** 订阅或取消订阅；返回操作后的订阅状态。 */
    suspend fun toggleSubscription(videoId: String, subscribe: Boolean): Either<DomainError, Boolean>
}
