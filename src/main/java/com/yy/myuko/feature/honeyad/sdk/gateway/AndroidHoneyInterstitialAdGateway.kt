/*
 * Specializes the shared Android ad gateway for interstitial ads. The constructor gives the common
 * gateway the interstitial ad type and codec-backed mappers for decoding events and encoding
 * sessions. The two overrides send load and show to the remote service's interstitial entry
 * points.
 */
package com.yy.myuko.feature.honeyad.sdk.gateway

import com.yy.myuko.feature.honeyad.sdk.model.HoneyAdType
import com.yy.myuko.feature.honeyad.sdk.model.HoneyInterstitialAdEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneyInterstitialAdRequest
import com.yy.myuko.feature.honeyad.sdk.transport.HoneyAdProtocolCodec
import com.yy.myuko.feature.honeyad.sdk.transport.IHoneyAdRemoteCallback
import com.yy.myuko.feature.honeyad.sdk.transport.IHoneyAdRemoteService

/**
 * Binds the common gateway to interstitial ads. withOptions copies the session with only the
 * request's options replaced, so all other session and request fields carry over unchanged.
 */
internal class AndroidHoneyInterstitialAdGateway(
    appId: String,
    remoteServiceLocator: HoneyAdRemoteServiceLocator,
    codec: HoneyAdProtocolCodec,
) : AndroidHoneyCommonAdGateway<HoneyInterstitialAdRequest, HoneyInterstitialAdEvent>(
    appId = appId,
    remoteServiceLocator = remoteServiceLocator,
    codec = codec,
    adType = HoneyAdType.Interstitial,
    decodeAdEvent = InterstitialEventMapper(codec),
    encodeSession = InterstitialRequestMapper(codec),
    withOptions = { session, options ->
        session.copy(request = session.request.copy(options = options))
    },
), HoneyInterstitialAdGateway {

    override fun loadRemote(
        remoteService: IHoneyAdRemoteService,
        sessionJson: String,
        callback: IHoneyAdRemoteCallback,
    ) {
        // Load hook: passes the session string and callback through unchanged to the interstitial
        // load call. Nothing is returned, so any result has to arrive through the callback.
        remoteService.loadInterstitial(sessionJson, callback)
    }

    override fun showRemote(
        remoteService: IHoneyAdRemoteService,
        sessionJson: String,
        activityId: String?,
        callback: IHoneyAdRemoteCallback,
    ) {
        // Show hook: passes the session string and callback through as loading does, and also
        // forwards the activity id, which may be null.
        remoteService.showInterstitial(sessionJson, activityId, callback)
    }
}
