package com.yy.myuko.feature.honeyad.sdk.gateway

import com.yy.myuko.feature.honeyad.sdk.model.HoneyAdRequestSession
import com.yy.myuko.feature.honeyad.sdk.model.HoneyAdSourceEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneyBaseAdRequest
import com.yy.myuko.feature.honeyad.sdk.model.HoneyInterstitialAdRequest
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdRequest
import com.yy.myuko.feature.honeyad.sdk.model.HoneySplashAdRequest
import kotlinx.coroutines.flow.Flow

/** Loads, shows and destroys one form of ad in the Honey host, per request session. */
interface HoneyCommonAdGateway<Req : HoneyBaseAdRequest> {
    suspend fun load(session: HoneyAdRequestSession<out Req>)

    suspend fun show(session: HoneyAdRequestSession<out Req>, options: Map<String, String>?)

    suspend fun destroy(session: HoneyAdRequestSession<out Req>)

    fun adSourceStatusEvent(session: HoneyAdRequestSession<out Req>): Flow<HoneyAdSourceEvent>
}

interface HoneyRewardAdGateway : HoneyCommonAdGateway<HoneyRewardAdRequest> {
    fun rewardedAdEvent(session: HoneyAdRequestSession<HoneyRewardAdRequest>): Flow<HoneyRewardAdEvent>
}

interface HoneyInterstitialAdGateway : HoneyCommonAdGateway<HoneyInterstitialAdRequest>

interface HoneySplashAdGateway : HoneyCommonAdGateway<HoneySplashAdRequest>

/** Finds the host's [IHoneyAdRemoteService]; a dead one is [invalidate]d and looked up again. */
interface HoneyAdRemoteServiceLocator {
    fun getRemoteService(): com.yy.myuko.feature.honeyad.sdk.transport.IHoneyAdRemoteService

    fun invalidate(remoteService: com.yy.myuko.feature.honeyad.sdk.transport.IHoneyAdRemoteService)

    fun close()
}

/** Asks the host's provider at one authority for its remote service. */
interface HoneyAdRemoteServiceProviderClient {
    @Throws(android.os.RemoteException::class)
    fun getRemoteService(authority: String): com.yy.myuko.feature.honeyad.sdk.transport.IHoneyAdRemoteService
}

/** No authority answered with the host's ad service. */
class HoneyAdBridgeUnavailableException(message: String, cause: Throwable? = null) : IllegalStateException(message, cause)
