package com.yy.myuko.shared.data.subscription

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.subscription.api.SubscriptionApi
import com.yy.myuko.shared.data.subscription.mapper.toDomain
import com.yy.myuko.shared.data.subscription.model.MySubscriptionsRequest
import com.yy.myuko.shared.domain.subscription.SubscriptionRepository
import com.yy.myuko.shared.domain.subscription.model.SubscriptionListResult

/** [SubscriptionRepository] 的实现：直接走 [SubscriptionApi]。 */
class SubscriptionRepositoryImpl(
    private val api: SubscriptionApi,
) : SubscriptionRepository {
    /**
     * page and pageSize are passed through without checks; a failure stays the API's DomainError.
     */
    override suspend fun getMySubscriptions(page: Int, pageSize: Int): Either<DomainError, SubscriptionListResult> =
        api.getMySubscriptions(MySubscriptionsRequest(page, pageSize)).map { it.toDomain() }

    /**
     * The Right value is the requested subscribe flag. The server's JSON reply is discarded, so a
     * success with subscribe=false yields Right(false).
     */
    override suspend fun toggleSubscription(videoId: String, subscribe: Boolean): Either<DomainError, Boolean> =
        api.setSubscribed(videoId, subscribe).map { subscribe }
}
