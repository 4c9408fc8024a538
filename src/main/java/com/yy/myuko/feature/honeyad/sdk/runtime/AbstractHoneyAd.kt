/*
 * Drives one ad through load, show and destroy on a host gateway, keeping its state in a
 * HoneyAdLifecycle StateFlow whose compareAndSet steps let only one racing load or destroy
 * proceed. Every gateway call carries one session whose random UUID is the requestId. load reports
 * failures as events in a replaying shared flow, which adEvent merges with the gateway's events,
 * moving Showing back to Loaded on a closing event.
 */
package com.yy.myuko.feature.honeyad.sdk.runtime

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.honeyad.sdk.api.HoneyAd
import com.yy.myuko.feature.honeyad.sdk.gateway.HoneyAdBridgeUnavailableException
import com.yy.myuko.feature.honeyad.sdk.gateway.HoneyCommonAdGateway
import com.yy.myuko.feature.honeyad.sdk.gateway.HoneyRewardAdGateway
import com.yy.myuko.feature.honeyad.sdk.model.HoneyAdRequestSession
import com.yy.myuko.feature.honeyad.sdk.model.HoneyAdSourceEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneyBaseAdRequest
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdRequest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext

private val honeyAdLogger: Logger by lazy { logger("HoneyAdSdk") }

/**
 * Called first in catch-all blocks so coroutine cancellation keeps propagating instead of being
 * treated as an ad failure.
 */
internal fun Throwable.throwIfCancellation() {
    if (this is CancellationException) throw this
}

/** Where one ad is in its life. */
internal sealed interface HoneyAdLifecycle {
    data object Idle : HoneyAdLifecycle
    data object Loading : HoneyAdLifecycle
    data object Loaded : HoneyAdLifecycle
    data object Showing : HoneyAdLifecycle
    /**
     * Set only by destroy, keeping the state it left while the host teardown runs.
     */
    data class Destroying(val previous: HoneyAdLifecycle) : HoneyAdLifecycle
    data object Destroyed : HoneyAdLifecycle
}

/** The failure event [factory] makes from this throwable: its class as code, [message] and its own message. */
internal fun <Event> Throwable.toHoneyAdFailureEvent(
    message: String,
    factory: (String?, String) -> Event,
): Event = factory(this::class.simpleName, listOfNotNull(message, this.message).joinToString(": "))

/**
 * One ad over a [gateway]: [load] runs [sourceAdapter] (a failure to reach the host becomes the
 * init failure event, any other the load failure event); the gateway's events of this ad are
 * passed on until [closeStrategy] names one the closing event; [destroy] ends it in the host.
 */
internal abstract class AbstractHoneyAd<Req : HoneyBaseAdRequest, Event>(
    private val gateway: HoneyCommonAdGateway<Req>,
    request: Req,
    appId: String,
    private val scope: CoroutineScope,
    private val sourceAdapter: suspend (HoneyAdRequestSession<Req>) -> Unit,
    private val initFailureEventFactory: (Throwable, String) -> Event,
    private val loadFailureEventFactory: (Throwable, String) -> Event,
    private val closeStrategy: (Event) -> Boolean,
) : HoneyAd {
    // One session per ad; load, show, event streams and destroy all send this same object, so the
    // host sees one requestId.
    private val session = HoneyAdRequestSession(UUID.randomUUID().toString(), appId, request)
    override val requestId: String get() = session.requestId

    private val lifecycle = MutableStateFlow<HoneyAdLifecycle>(HoneyAdLifecycle.Idle)
    // replay = 1 keeps the latest failure for collectors that subscribe late; DROP_OLDEST means
    // emit never suspends.
    private val failures = MutableSharedFlow<Event>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** The gateway's events of this ad, with the local failure events merged in. */
    protected fun adEvent(): Flow<Event> =
        merge(gatewayEvents(), failures).onEach { event ->
            if (closeStrategy(event)) lifecycle.compareAndSet(HoneyAdLifecycle.Showing, HoneyAdLifecycle.Loaded)
        }

    // Only a reward gateway has per-ad events here; the casts hold when it is paired with reward
    // requests and events, as DefaultHoneyRewardAd does. Other gateways yield only the local
    // failures.
    @Suppress("UNCHECKED_CAST")
    private fun gatewayEvents(): Flow<Event> = when (val g = gateway) {
        is HoneyRewardAdGateway ->
            g.rewardedAdEvent(session as HoneyAdRequestSession<HoneyRewardAdRequest>) as Flow<Event>
        else -> emptyFlow()
    }

    override fun adSourceStatusEvent(): Flow<HoneyAdSourceEvent> = gateway.adSourceStatusEvent(session)

    override suspend fun load() {
        // Only an Idle ad starts loading; calls in any other state are logged and ignored.
        if (!lifecycle.compareAndSet(HoneyAdLifecycle.Idle, HoneyAdLifecycle.Loading)) {
            honeyAdLogger.w { "HoneyAd load ignored, requestId=$requestId state=${lifecycle.value}" }
            return
        }
        try {
            sourceAdapter(session)
            // compareAndSet rather than assignment, so a destroy or show that changed the state
            // mid-load is kept.
            lifecycle.compareAndSet(HoneyAdLifecycle.Loading, HoneyAdLifecycle.Loaded)
        } catch (throwable: Throwable) {
            // Cancellation is rethrown as is, with no failure event and without the state reset
            // below.
            throwable.throwIfCancellation()
            lifecycle.compareAndSet(HoneyAdLifecycle.Loading, HoneyAdLifecycle.Idle)
            // A HoneyAdBridgeUnavailableException maps to the init failure event, anything else to
            // the load failure event.
            val event = if (throwable is HoneyAdBridgeUnavailableException) {
                initFailureEventFactory(throwable, "HoneyAd 初始化失败")
            } else {
                loadFailureEventFactory(throwable, "HoneyAd 加载失败")
            }
            honeyAdLogger.w(throwable) { "HoneyAd load failed, requestId=$requestId" }
            // load then returns normally; callers see the failure only through adEvent.
            failures.emit(event)
        }
    }

    override suspend fun show(options: Map<String, String>?) {
        // Allowed from any non-destroyed state, Idle included; otherwise check throws
        // IllegalStateException.
        check(lifecycle.value !is HoneyAdLifecycle.Destroying && lifecycle.value != HoneyAdLifecycle.Destroyed) {
            "HoneyAd 已销毁，requestId=$requestId"
        }
        lifecycle.value = HoneyAdLifecycle.Showing
        gateway.show(session, options)
    }

    override suspend fun destroy() {
        val current = lifecycle.value
        if (current is HoneyAdLifecycle.Destroying || current == HoneyAdLifecycle.Destroyed) return
        // Only the caller whose compareAndSet wins tears down; repeated or racing calls return.
        if (!lifecycle.compareAndSet(current, HoneyAdLifecycle.Destroying(current))) return
        try {
            // NonCancellable so the host teardown finishes even if the caller is cancelled.
            withContext(NonCancellable) { gateway.destroy(session) }
        } finally {
            // The ad ends Destroyed even when gateway.destroy throws; that exception still
            // propagates.
            lifecycle.value = HoneyAdLifecycle.Destroyed
        }
    }
}
