/*
 * Specializes the shared Android ad gateway for splash ads. It supplies the splash ad type and
 * codec-backed mappers for events and sessions. Its two overrides route load and show to the
 * splash methods of the remote service.
 */
package com.yy.myuko.feature.honeyad.sdk.gateway

import com.yy.myuko.feature.honeyad.sdk.model.HoneyAdType
import com.yy.myuko.feature.honeyad.sdk.model.HoneySplashAdEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneySplashAdRequest
import com.yy.myuko.feature.honeyad.sdk.transport.HoneyAdProtocolCodec
import com.yy.myuko.feature.honeyad.sdk.transport.IHoneyAdRemoteCallback
import com.yy.myuko.feature.honeyad.sdk.transport.IHoneyAdRemoteService

/**
 * Binds the common gateway to splash ads. withOptions copies the session with only the request's
 * options replaced, so all other session and request fields carry over unchanged.
 */
internal class AndroidHoneySplashAdGateway(
    appId: String,
    remoteServiceLocator: HoneyAdRemoteServiceLocator,
    codec: HoneyAdProtocolCodec,
) : AndroidHoneyCommonAdGateway<HoneySplashAdRequest, HoneySplashAdEvent>(
    appId = appId,
    remoteServiceLocator = remoteServiceLocator,
    codec = codec,
    adType = HoneyAdType.Splash,
    decodeAdEvent = SplashEventMapper(codec),
    encodeSession = SplashRequestMapper(codec),
    withOptions = { session, options ->
        session.copy(request = session.request.copy(options = options))
    },
), HoneySplashAdGateway {

    override fun loadRemote(
        remoteService: IHoneyAdRemoteService,
        sessionJson: String,
        callback: IHoneyAdRemoteCallback,
    ) {
        // Pass-through to the splash load call with the session string and callback untouched. The
        // method returns nothing itself.
        remoteService.loadSplash(sessionJson, callback)
    }

    override fun showRemote(
        remoteService: IHoneyAdRemoteService,
        sessionJson: String,
        activityId: String?,
        callback: IHoneyAdRemoteCallback,
    ) {
        // Pass-through to the splash show call, adding the activity id, which may be null.
        remoteService.showSplash(sessionJson, activityId, callback)
    }
}
