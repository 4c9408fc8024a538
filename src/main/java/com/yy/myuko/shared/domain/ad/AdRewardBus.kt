/*
 * Wraps the repository claim so that each success is also broadcast on claimed; failures are only
 * returned to the caller.
 */
package com.yy.myuko.shared.domain.ad

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** 广告激励就绪总线：经 [AdRepository] 领奖，并把到账结果广播给关注奖励的一方。 */
class AdRewardBus(private val repository: AdRepository) {
    /**
     * There is no replay, so results emitted while nothing collects are lost. DROP_OLDEST lets
     * tryEmit always succeed without suspending; for slow collectors it discards the oldest of 8
     * buffered results.
     */
    private val _claimed = MutableSharedFlow<Pair<String, ClaimResult>>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** (slot code, result) of every successful claim. */
    val claimed: SharedFlow<Pair<String, ClaimResult>> = _claimed.asSharedFlow()

    suspend fun claim(slotCode: String, signature: String): Either<DomainError, ClaimResult> =
        repository.claim(slotCode, signature).onRight { _claimed.tryEmit(slotCode to it) }
}
