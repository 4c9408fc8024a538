/*
 * Drives one Honey reward ad through AdSessionState. A coroutine started at construction collects
 * the ad's events. It maps each one to a next state, or none, plus a facade AdEvent, then sets the
 * state and emits the event. load and show check the current state under lock before calling the
 * ad. destroy sets a flag, stops collection, marks the session Destroyed, destroys the ad and then
 * calls onDestroyed. The lock guards the destroyed flag and each check-and-set of the state;
 * events are emitted outside it.
 */
package com.yy.myuko.feature.ad.adapter.honey

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.ad.facade.AdError
import com.yy.myuko.feature.ad.facade.AdEvent
import com.yy.myuko.feature.ad.facade.AdInfo
import com.yy.myuko.feature.ad.facade.AdResult
import com.yy.myuko.feature.ad.facade.AdRewardInfo
import com.yy.myuko.feature.ad.facade.AdSessionCommand
import com.yy.myuko.feature.ad.facade.AdSessionState
import com.yy.myuko.feature.ad.facade.AdType
import com.yy.myuko.feature.ad.facade.FullscreenAdSession
import com.yy.myuko.feature.honeyad.sdk.api.HoneyRewardAd
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * [FullscreenAdSession] over one Honey reward ad: the ad's events become [AdEvent]s and move the
 * state (Loaded -> Ready, Shown/PlayStarted -> Showing, Closed -> Closed, failures -> Failed).
 * [onDestroyed] runs once, when the session is destroyed.
 */
internal class HoneyFullscreenAdSession(
    private val ad: HoneyRewardAd,
    private val placementId: String,
    private val scope: CoroutineScope,
    private val onDestroyed: (HoneyFullscreenAdSession) -> Unit,
) : FullscreenAdSession {
    private val log = logger("HoneyAdSession")
    private val lock = Any()
    private val mutableState = MutableStateFlow<AdSessionState>(AdSessionState.Created)
    override val state: StateFlow<AdSessionState> = mutableState.asStateFlow()
    /**
     * With 16 extra slots and DROP_OLDEST, tryEmit never fails. When a collector falls more than
     * 16 events behind, its oldest undelivered events are lost. With no collector, events are not
     * kept, because replay is 0.
     */
    private val mutableEvents =
        MutableSharedFlow<AdEvent>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val events: Flow<AdEvent> = mutableEvents.asSharedFlow()
    private var destroyed = false

    /**
     * Rebuilt on each read. Every event carries the same placement, the "honey" network name and
     * the Reward type.
     */
    private val adInfo: AdInfo get() = AdInfo(placementId = placementId, networkName = "honey", type = AdType.Reward)

    /**
     * Collection starts as soon as the session is built, before load is called. It ends when
     * destroy cancels it or the scope is cancelled.
     */
    private val eventJob: Job = scope.launch {
        ad.rewardedAdEvent().collect { onAdEvent(it) }
    }

    private fun onAdEvent(event: HoneyRewardAdEvent) {
        // The destroyed flag is checked here and again under lock before the state changes. An
        // event that races with destroy therefore neither moves the state off Destroyed nor is
        // emitted.
        if (synchronized(lock) { destroyed }) return
        // InitFailed and LoadFailed both surface as LoadFailed. They differ only in category:
        // Initialization versus NoFill.
        val (next, adEvent) = when (event) {
            HoneyRewardAdEvent.Loaded -> AdSessionState.Ready to AdEvent.Loaded(placementId)
            is HoneyRewardAdEvent.InitFailed ->
                AdError.Load(code = event.code, message = event.message, category = AdError.Category.Initialization, provider = "honey")
                    .let { AdSessionState.Failed(it) to AdEvent.LoadFailed(it, placementId) }
            is HoneyRewardAdEvent.LoadFailed ->
                AdError.Load(code = event.code, message = event.message, category = AdError.Category.NoFill, provider = "honey")
                    .let { AdSessionState.Failed(it) to AdEvent.LoadFailed(it, placementId) }
            HoneyRewardAdEvent.Shown -> AdSessionState.Showing to AdEvent.Shown(adInfo)
            is HoneyRewardAdEvent.ShowFailed ->
                AdError.Show(code = event.code, message = event.message, category = AdError.Category.AdapterShow, provider = "honey")
                    .let { AdSessionState.Failed(it) to AdEvent.ShowFailed(it, placementId) }
            // A null state means the current state is kept.
            HoneyRewardAdEvent.Clicked -> null to AdEvent.Clicked(adInfo)
            HoneyRewardAdEvent.PlayStarted -> AdSessionState.Showing to AdEvent.PlayStarted(adInfo)
            HoneyRewardAdEvent.PlayEnded -> null to AdEvent.PlayEnded(adInfo)
            is HoneyRewardAdEvent.Rewarded ->
                null to AdEvent.RewardEarned(adInfo, AdRewardInfo(isRewarded = event.isRewarded, transactionId = event.transactionId))
            HoneyRewardAdEvent.Closed -> AdSessionState.Closed to AdEvent.Closed(adInfo)
        }
        // A late event after Closed keeps the state.
        synchronized(lock) {
            if (destroyed) return
            // Only Closed is fixed. A late Shown after Closed still emits its event but leaves the
            // state Closed, while a Failed state can be replaced, for example by a later Loaded,
            // which moves it to Ready.
            if (next != null && mutableState.value != AdSessionState.Closed) mutableState.value = next
        }
        mutableEvents.tryEmit(adEvent)
    }

    override fun load(): AdResult<Unit> {
        synchronized(lock) {
            if (destroyed) return AdResult.Failure(AdError.SessionDestroyed)
            val current = mutableState.value
            // Load is allowed from Created or after a failure, so a failed session can try again.
            // Any other state is rejected.
            if (current != AdSessionState.Created && current !is AdSessionState.Failed) {
                return AdResult.Failure(AdError.InvalidSessionState(current, AdSessionCommand.Load))
            }
            mutableState.value = AdSessionState.Loading
        }
        // The outcome arrives as the ad's Loaded or failure event.
        scope.launch { ad.load() }
        return AdResult.Success(Unit)
    }

    override suspend fun show(): AdResult<Unit> {
        synchronized(lock) {
            if (destroyed) return AdResult.Failure(AdError.SessionDestroyed)
            val current = mutableState.value
            // Only Ready may show. The state is not set to Showing here; it moves when Shown or
            // PlayStarted arrives.
            if (current != AdSessionState.Ready) {
                return AdResult.Failure(AdError.InvalidSessionState(current, AdSessionCommand.Show))
            }
        }
        // The ad is called outside the lock. A thrown exception is logged and sets Failed
        // directly, and no ShowFailed event is emitted for it.
        return runCatching { ad.show() }.fold(
            onSuccess = { AdResult.Success(Unit) },
            onFailure = { exception ->
                log.w(exception) { "honey show failed, placementId=$placementId" }
                val error = AdError.Show(message = exception.message.orEmpty(), category = AdError.Category.AdapterShow, provider = "honey")
                mutableState.value = AdSessionState.Failed(error)
                AdResult.Failure(error)
            },
        )
    }

    override suspend fun destroy(): AdResult<Unit> {
        synchronized(lock) {
            // Later calls return Success without touching the ad, so onDestroyed runs only once.
            if (destroyed) return AdResult.Success(Unit)
            destroyed = true
            // Cancelling the collector stops new events from being collected, and the flag covers
            // an event already being handled.
            eventJob.cancel()
            mutableState.value = AdSessionState.Destroyed
        }
        return try {
            runCatching { ad.destroy() }.fold(
                onSuccess = { AdResult.Success(Unit) },
                onFailure = { AdResult.Failure(AdError.Backend(message = it.message.orEmpty())) },
            )
        } finally {
            // The finally block runs onDestroyed even when ad.destroy throws, so the client drops
            // the session either way. The exception itself becomes a Backend error.
            onDestroyed(this)
        }
    }
}
