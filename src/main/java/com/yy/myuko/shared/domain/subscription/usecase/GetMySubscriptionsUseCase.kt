/*
 * Fetches one page of the user's subscriptions, starting at page 1 with 20 per page by default.
 */
package com.yy.myuko.shared.domain.subscription.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.subscription.SubscriptionRepository
import com.yy.myuko.shared.domain.subscription.error.SubscriptionError
import com.yy.myuko.shared.domain.subscription.error.toSubscriptionError
import com.yy.myuko.shared.domain.subscription.model.SubscriptionListResult

/** 分页拉取我的订阅。 */
class GetMySubscriptionsUseCase(
    private val repository: SubscriptionRepository,
) {
    /**
     * mapLeft turns DomainError into SubscriptionError; a Right passes through unchanged.
     */
    suspend operator fun invoke(page: Int = 1, pageSize: Int = 20): Either<SubscriptionError, SubscriptionListResult> =
        repository.getMySubscriptions(page, pageSize).mapLeft { it.toSubscriptionError() }
}
