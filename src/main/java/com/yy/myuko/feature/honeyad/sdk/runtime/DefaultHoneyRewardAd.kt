/*
 * Binds the base ad to reward ads: loading calls the gateway's load directly, failures become
 * InitFailed or LoadFailed events via toHoneyAdFailureEvent, and isClosed marks the closing event.
 */
package com.yy.myuko.feature.honeyad.sdk.runtime

import com.yy.myuko.feature.honeyad.sdk.api.HoneyRewardAd
import com.yy.myuko.feature.honeyad.sdk.gateway.HoneyRewardAdGateway
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Passing a HoneyRewardAdGateway makes the base class read its rewardedAdEvent stream for this
 * session.
 */
internal class DefaultHoneyRewardAd(
    gateway: HoneyRewardAdGateway,
    request: HoneyRewardAdRequest,
    appId: String,
    scope: CoroutineScope,
) : AbstractHoneyAd<HoneyRewardAdRequest, HoneyRewardAdEvent>(
    gateway = gateway,
    request = request,
    appId = appId,
    scope = scope,
    sourceAdapter = gateway::load,
    initFailureEventFactory = { throwable, message ->
        throwable.toHoneyAdFailureEvent(message, HoneyRewardAdEvent::InitFailed)
    },
    loadFailureEventFactory = { throwable, message ->
        throwable.toHoneyAdFailureEvent(message, HoneyRewardAdEvent::LoadFailed)
    },
    closeStrategy = HoneyRewardAdEvent::isClosed,
), HoneyRewardAd {
    // Each call builds a fresh merged flow; the last failure is replayed to it.
    override fun rewardedAdEvent(): Flow<HoneyRewardAdEvent> = adEvent()
}
