/*
 * Carries ad events from the Honey host back to whoever waits on one request. The host calls an
 * AIDL callback stub with JSON text, and the callback decodes it with the codec. It then publishes
 * the result into a store keyed by request id: one store holds ad-form events and another holds
 * waterfall source events, and readers collect the flow under the same id. The mapper classes wrap
 * the codec's per-form encode and decode calls as plain function values.
 */
package com.yy.myuko.feature.honeyad.sdk.gateway

import android.content.Context
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.honeyad.sdk.model.HoneyAdRequestSession
import com.yy.myuko.feature.honeyad.sdk.model.HoneyAdSourceEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneyInterstitialAdEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneyInterstitialAdRequest
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdRequest
import com.yy.myuko.feature.honeyad.sdk.model.HoneySplashAdEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneySplashAdRequest
import com.yy.myuko.feature.honeyad.sdk.transport.HoneyAdProtocolCodec
import com.yy.myuko.feature.honeyad.sdk.transport.IHoneyAdRemoteCallback
import com.yy.myuko.feature.honeypot.host.internal.resolveHoneypotHostPackageNameCandidates
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.util.concurrent.ConcurrentHashMap

internal val honeyAdRemoteLogger: Logger by lazy { logger("HoneyAdRemote") }

/** "<host package>.honeyad.remote" for each honeypot host package candidate, in their order. */
fun defaultHoneyAdRemoteProviderAuthorities(context: Context): List<String> =
    resolveHoneypotHostPackageNameCandidates(context).map { packageName -> "$packageName.honeyad.remote" }

/**
 * Per-request event streams: callbacks [publish] into the stream of their request id, readers
 * [flow] it. Each stream keeps the last 16 events for a reader that subscribes late.
 */
internal class AndroidHoneyAdCallbackStore<T> {
    /**
     * A concurrent map because binder callbacks publish from binder threads while readers look
     * streams up elsewhere. Kotlin's getOrPut on a ConcurrentMap keeps one flow per id even when
     * two threads create it at once.
     */
    private val streams = ConcurrentHashMap<String, MutableSharedFlow<T>>()

    private fun stream(requestId: String): MutableSharedFlow<T> =
        streams.getOrPut(requestId) {
            // With replay 16 and DROP_OLDEST, a reader that subscribes after 20 events sees events
            // 5 to 20, and a publish never waits for slow readers.
            MutableSharedFlow(replay = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        }

    fun publish(requestId: String, event: T) {
        // tryEmit always succeeds under this overflow policy, so the host's call returns at once.
        stream(requestId).tryEmit(event)
    }

    /**
     * Either side may come first: reading creates the stream if needed, so publish and flow meet
     * on the same id.
     */
    fun flow(requestId: String): Flow<T> = stream(requestId).asSharedFlow()

    fun remove(requestId: String) {
        // Collectors already holding the old flow keep it, but a later publish under this id
        // starts a new stream they will not see.
        streams.remove(requestId)
    }
}

/** Host callback of one request: decodes each event and publishes it under [requestId]. */
internal class AndroidHoneyAdRemoteCallback<Event>(
    private val requestId: String,
    private val adEvents: AndroidHoneyAdCallbackStore<Event>,
    private val sourceEvents: AndroidHoneyAdCallbackStore<HoneyAdSourceEvent>,
    private val decodeAdEvent: (String) -> Event,
    private val codec: HoneyAdProtocolCodec,
) : IHoneyAdRemoteCallback.Stub() {
    override fun onAdEvent(eventJson: String) {
        // A decode failure is logged and the event dropped, so no exception goes back across the
        // binder to the host.
        runCatching { decodeAdEvent(eventJson) }
            .onSuccess { adEvents.publish(requestId, it) }
            .onFailure { honeyAdRemoteLogger.w(it) { "HoneyAd 事件解析失败，requestId=$requestId" } }
    }

    override fun onSourceEvent(eventJson: String) {
        // Source events go to their own store under the same request id.
        runCatching { codec.decodeSourceEvent(eventJson) }
            .onSuccess { sourceEvents.publish(requestId, it) }
            .onFailure { honeyAdRemoteLogger.w(it) { "HoneyAd 渠道事件解析失败，requestId=$requestId" } }
    }
}

/** Decodes reward events. */
internal class RewardEventMapper(private val codec: HoneyAdProtocolCodec) : (String) -> HoneyRewardAdEvent {
    /**
     * As a function value, this decoder can be given to the callback as its decodeAdEvent.
     */
    override fun invoke(json: String): HoneyRewardAdEvent = codec.decodeRewardEvent(json)
}

/** Encodes reward sessions. */
internal class RewardRequestMapper(
    private val codec: HoneyAdProtocolCodec,
) : (HoneyAdRequestSession<out HoneyRewardAdRequest>) -> String {
    override fun invoke(session: HoneyAdRequestSession<out HoneyRewardAdRequest>): String =
        codec.encodeRewardSession(session)
}

internal class InterstitialEventMapper(private val codec: HoneyAdProtocolCodec) : (String) -> HoneyInterstitialAdEvent {
    override fun invoke(json: String): HoneyInterstitialAdEvent = codec.decodeInterstitialEvent(json)
}

internal class InterstitialRequestMapper(
    private val codec: HoneyAdProtocolCodec,
) : (HoneyAdRequestSession<out HoneyInterstitialAdRequest>) -> String {
    override fun invoke(session: HoneyAdRequestSession<out HoneyInterstitialAdRequest>): String =
        codec.encodeInterstitialSession(session)
}

internal class SplashEventMapper(private val codec: HoneyAdProtocolCodec) : (String) -> HoneySplashAdEvent {
    override fun invoke(json: String): HoneySplashAdEvent = codec.decodeSplashEvent(json)
}

internal class SplashRequestMapper(
    private val codec: HoneyAdProtocolCodec,
) : (HoneyAdRequestSession<out HoneySplashAdRequest>) -> String {
    override fun invoke(session: HoneyAdRequestSession<out HoneySplashAdRequest>): String =
        codec.encodeSplashSession(session)
}
