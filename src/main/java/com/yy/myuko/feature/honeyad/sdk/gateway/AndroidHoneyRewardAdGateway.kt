/*
 * Specializes the shared Android ad gateway for reward ads. The common gateway gets the reward ad
 * type and codec-backed mappers for event decoding and session encoding. The overrides send load
 * and show to the reward calls on the remote service, and rewardedAdEvent exposes the inherited
 * event stream.
 */
package com.yy.myuko.feature.honeyad.sdk.gateway

import com.yy.myuko.feature.honeyad.sdk.model.HoneyAdRequestSession
import com.yy.myuko.feature.honeyad.sdk.model.HoneyAdType
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdRequest
import com.yy.myuko.feature.honeyad.sdk.transport.HoneyAdProtocolCodec
import com.yy.myuko.feature.honeyad.sdk.transport.IHoneyAdRemoteCallback
import com.yy.myuko.feature.honeyad.sdk.transport.IHoneyAdRemoteService
import kotlinx.coroutines.flow.Flow

/**
 * Binds the common gateway to reward ads. withOptions copies the session with only the request's
 * options replaced, so all other session and request fields carry over unchanged.
 */
internal class AndroidHoneyRewardAdGateway(
    appId: String,
    remoteServiceLocator: HoneyAdRemoteServiceLocator,
    codec: HoneyAdProtocolCodec,
) : AndroidHoneyCommonAdGateway<HoneyRewardAdRequest, HoneyRewardAdEvent>(
    appId = appId,
    remoteServiceLocator = remoteServiceLocator,
    codec = codec,
    adType = HoneyAdType.Reward,
    decodeAdEvent = RewardEventMapper(codec),
    encodeSession = RewardRequestMapper(codec),
    withOptions = { session, options ->
        session.copy(request = session.request.copy(options = options))
    },
), HoneyRewardAdGateway {

    override fun loadRemote(
        remoteService: IHoneyAdRemoteService,
        sessionJson: String,
        callback: IHoneyAdRemoteCallback,
    ) {
        // Forwards the session string and callback unchanged to the reward load call. Results can
        // only come back through the callback.
        remoteService.loadReward(sessionJson, callback)
    }

    override fun rewardedAdEvent(
        session: HoneyAdRequestSession<HoneyRewardAdRequest>,
    ): Flow<HoneyRewardAdEvent> {
        // Satisfies HoneyRewardAdGateway by delegating to the inherited adEvent, so it yields
        // exactly the flow adEvent gives for the same session.
        return adEvent(session)
    }

    override fun showRemote(
        remoteService: IHoneyAdRemoteService,
        sessionJson: String,
        activityId: String?,
        callback: IHoneyAdRemoteCallback,
    ) {
        // Like loading, but the nullable activity id is also passed through as is.
        remoteService.showReward(sessionJson, activityId, callback)
    }
}
