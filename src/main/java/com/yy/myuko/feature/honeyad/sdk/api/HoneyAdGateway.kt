package com.yy.myuko.feature.honeyad.sdk.api

import android.content.Context
import com.yy.myuko.feature.honeyad.sdk.gateway.AndroidHoneyInterstitialAdGateway
import com.yy.myuko.feature.honeyad.sdk.gateway.AndroidHoneyRewardAdGateway
import com.yy.myuko.feature.honeyad.sdk.gateway.AndroidHoneySplashAdGateway
import com.yy.myuko.feature.honeyad.sdk.gateway.ContentProviderHoneyAdRemoteServiceLocator
import com.yy.myuko.feature.honeyad.sdk.gateway.HoneyAdRemoteServiceLocator
import com.yy.myuko.feature.honeyad.sdk.gateway.HoneyInterstitialAdGateway
import com.yy.myuko.feature.honeyad.sdk.gateway.HoneyRewardAdGateway
import com.yy.myuko.feature.honeyad.sdk.gateway.HoneySplashAdGateway
import com.yy.myuko.feature.honeyad.sdk.model.HoneyAdSourceEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdRequest
import com.yy.myuko.feature.honeyad.sdk.runtime.DefaultHoneyRewardAd
import com.yy.myuko.feature.honeyad.sdk.transport.HoneyAdProtocolCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow

/** One ad of the Honey host: load, show, destroy, with its waterfall source events. */
interface HoneyAd {
    val requestId: String

    /** Loads the ad; a failure arrives as the ad's failure event. */
    suspend fun load()

    /** Shows the loaded ad; throws when the host cannot be reached. */
    suspend fun show(options: Map<String, String>? = null)

    suspend fun destroy()

    fun adSourceStatusEvent(): Flow<HoneyAdSourceEvent>
}

interface HoneyRewardAd : HoneyAd {
    fun rewardedAdEvent(): Flow<HoneyRewardAdEvent>
}

/** The gateways of each ad form, over one remote-service [locator]. */
class HoneyAdGateway internal constructor(
    val reward: HoneyRewardAdGateway,
    val interstitial: HoneyInterstitialAdGateway,
    val splash: HoneySplashAdGateway,
    private val locator: HoneyAdRemoteServiceLocator,
) {
    fun close() = locator.close()
}

/** Gateways to the host's provider at [endpoint], or at the default authorities without one. */
internal fun defaultHoneyAdGateway(
    context: Context,
    appId: String,
    codec: HoneyAdProtocolCodec,
    endpoint: String?,
): HoneyAdGateway {
    val locator = ContentProviderHoneyAdRemoteServiceLocator(context.applicationContext ?: context, endpoint)
    return HoneyAdGateway(
        reward = AndroidHoneyRewardAdGateway(appId, locator, codec),
        interstitial = AndroidHoneyInterstitialAdGateway(appId, locator, codec),
        splash = AndroidHoneySplashAdGateway(appId, locator, codec),
        locator = locator,
    )
}

/** The Honey ad SDK of one app id: makes ads over [gateway]; their work runs in [scope]. */
class HoneyAdSdk(
    val appId: String,
    private val gateway: HoneyAdGateway,
    private val scope: CoroutineScope,
) {
    fun createRewardAd(request: HoneyRewardAdRequest): HoneyRewardAd =
        DefaultHoneyRewardAd(gateway.reward, request, appId, scope)

    /** Stops the SDK's work and drops its host connection. */
    fun close() {
        scope.cancel()
        gateway.close()
    }
}
