/*
 * Subscribes to or unsubscribes from a series and returns the resulting state.
 */
package com.yy.myuko.shared.domain.subscription.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.subscription.SubscriptionRepository
import com.yy.myuko.shared.domain.subscription.error.SubscriptionError
import com.yy.myuko.shared.domain.subscription.error.toSubscriptionError

/** 订阅或取消订阅一部剧；成功时返回新的订阅状态。 */
class ToggleSubscriptionUseCase(
    private val repository: SubscriptionRepository,
) {
    /**
     * subscribe is the wanted state, not a toggle; errors become SubscriptionError.
     */
    suspend operator fun invoke(videoId: String, subscribe: Boolean): Either<SubscriptionError, Boolean> =
        repository.toggleSubscription(videoId, subscribe).mapLeft { it.toSubscriptionError() }
}
