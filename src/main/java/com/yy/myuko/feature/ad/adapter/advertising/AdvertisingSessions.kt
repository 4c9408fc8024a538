/*
 * Adapts a backend fullscreen ad session to the facade's session API. Two coroutines started at
 * construction collect the backend's streams: source events are only logged, while each ad event
 * first advances a show-acknowledgement phase, then maps to a new raw state and an AdEvent for
 * listeners. The raw state decides which commands load and show accept, and the published state is
 * the raw state reshaped by the phase. One lock guards state, phase and the destroyed flag, and
 * destroy stops event handling and tells the owner only on its first effective call.
 */
package com.yy.myuko.feature.ad.adapter.advertising

import co.touchlab.kermit.Logger

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.ad.facade.AdError
import com.yy.myuko.feature.ad.facade.AdEvent
import com.yy.myuko.feature.ad.facade.AdResult
import com.yy.myuko.feature.ad.facade.AdSession
import com.yy.myuko.feature.ad.facade.AdSessionCommand
import com.yy.myuko.feature.ad.facade.AdSessionState
import com.yy.myuko.feature.ad.facade.FullscreenAdSession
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

internal val toBidDebugLogger: Logger = logger("Advertising.ToBid")

/**
 * Shown and PlayStarted confirm a show, failures and Closed settle it, and every other event
 * returns null so the phase stays as it is; the exhaustive when forces a choice for any new event
 * type.
 */
private fun showAcknowledgementPhase(event: AdvertisingPortEvent): ShowAcknowledgementPhase? {
    return when (event) {
        is AdvertisingPortEvent.Shown -> ShowAcknowledgementPhase.Confirmed
        is AdvertisingPortEvent.PlayStarted -> ShowAcknowledgementPhase.Confirmed
        is AdvertisingPortEvent.ShowFailed -> ShowAcknowledgementPhase.Settled
        is AdvertisingPortEvent.LoadFailed -> ShowAcknowledgementPhase.Settled
        is AdvertisingPortEvent.Closed -> ShowAcknowledgementPhase.Settled
        is AdvertisingPortEvent.Loaded,
        is AdvertisingPortEvent.Clicked,
        is AdvertisingPortEvent.RewardEarned,
        is AdvertisingPortEvent.PlayEnded,
        is AdvertisingPortEvent.AutoLoadSucceeded,
        is AdvertisingPortEvent.AutoLoadFailed,
        is AdvertisingPortEvent.AutoRefreshSucceeded,
        is AdvertisingPortEvent.AutoRefreshFailed,
        -> null
    }
}

/** LoadAndShow 阶段中的会话对外仍呈现为加载中。 */
private fun AdSessionState.toAdvertisingState(
    phase: ShowAcknowledgementPhase,
): AdSessionState {
    // Example: a raw Ready with phase LoadAndShowConfirmed is published as Loading, and a raw
    // Showing is hidden as Loading only in LoadAndShowClosedBridge; every other pair passes
    // through unchanged.
    return when {
        this == AdSessionState.Ready && (
            phase == ShowAcknowledgementPhase.LoadAndShowLoading ||
                phase == ShowAcknowledgementPhase.LoadAndShowConfirmed ||
                phase == ShowAcknowledgementPhase.LoadAndShowClosedBridge ||
                phase == ShowAcknowledgementPhase.LoadAndShowSettled
            ) -> AdSessionState.Loading

        this == AdSessionState.Showing && phase == ShowAcknowledgementPhase.LoadAndShowClosedBridge -> AdSessionState.Loading
        else -> this
    }
}

/**
 * Only Confirmed and Settled have load-and-show counterparts; any other phase throws
 * IllegalStateException, so callers must pass a result of showAcknowledgementPhase.
 */
private fun ShowAcknowledgementPhase.toLoadAndShowPhase(): ShowAcknowledgementPhase {
    return when (this) {
        ShowAcknowledgementPhase.Confirmed -> ShowAcknowledgementPhase.LoadAndShowConfirmed
        ShowAcknowledgementPhase.Settled -> ShowAcknowledgementPhase.LoadAndShowSettled
        else -> error("仅展示确认或终态可映射为 LoadAndShow 阶段")
    }
}

/**
 * A port exception keeps its structured port error through that error's own mapping; any other
 * throwable becomes a Backend error whose message is empty when the throwable has none.
 */
internal fun Throwable.toBackendError(): AdError {
    return when (this) {
        is AdvertisingPortException -> portError.toBackendError()
        else -> AdError.Backend(message = message.orEmpty())
    }
}

/**
 * Closed may carry no ad info, so its placement id can print as null.
 */
private fun AdvertisingPortEvent.toDebugSummary(): String {
    return when (this) {
        is AdvertisingPortEvent.Loaded -> "event=Loaded, placementId=$placementId"
        is AdvertisingPortEvent.LoadFailed -> "event=LoadFailed, placementId=$placementId, code=${error.code}, message=${error.message}"
        is AdvertisingPortEvent.Shown -> "event=Shown, placementId=${adInfo.placementId}, network=${adInfo.networkName}"
        is AdvertisingPortEvent.ShowFailed -> "event=ShowFailed, placementId=$placementId, code=${error.code}, message=${error.message}"
        is AdvertisingPortEvent.Clicked -> "event=Clicked, placementId=${adInfo.placementId}, network=${adInfo.networkName}"
        is AdvertisingPortEvent.Closed -> "event=Closed, placementId=${adInfo?.placementId}"
        is AdvertisingPortEvent.RewardEarned -> "event=RewardEarned, placementId=${adInfo.placementId}, rewarded=${reward.isRewarded}"
        is AdvertisingPortEvent.PlayStarted -> "event=PlayStarted, placementId=${adInfo.placementId}, network=${adInfo.networkName}"
        is AdvertisingPortEvent.PlayEnded -> "event=PlayEnded, placementId=${adInfo.placementId}, network=${adInfo.networkName}"
        is AdvertisingPortEvent.AutoLoadSucceeded -> "event=AutoLoadSucceeded, placementId=$placementId"
        is AdvertisingPortEvent.AutoLoadFailed -> "event=AutoLoadFailed, placementId=$placementId, code=${error.code}, message=${error.message}"
        is AdvertisingPortEvent.AutoRefreshSucceeded -> "event=AutoRefreshSucceeded, placementId=${adInfo.placementId}"
        is AdvertisingPortEvent.AutoRefreshFailed -> "event=AutoRefreshFailed, placementId=$placementId, code=${error.code}, message=${error.message}"
    }
}

private fun AdvertisingPortSourceEvent.toDebugSummary(): String {
    return when (this) {
        is AdvertisingPortSourceEvent.BiddingStart -> "event=BiddingStart, ${adInfo.toDebugSummary()}"
        is AdvertisingPortSourceEvent.BiddingSuccess -> "event=BiddingSuccess, ${adInfo.toDebugSummary()}"
        is AdvertisingPortSourceEvent.BiddingFailed -> "event=BiddingFailed, ${adInfo.toDebugSummary()}, code=${error.code}, message=${error.message}"
        is AdvertisingPortSourceEvent.LoadStart -> "event=LoadStart, ${adInfo.toDebugSummary()}"
        is AdvertisingPortSourceEvent.LoadSuccess -> "event=LoadSuccess, ${adInfo.toDebugSummary()}"
        is AdvertisingPortSourceEvent.LoadFailed -> "event=LoadFailed, ${adInfo.toDebugSummary()}, code=${error.code}, message=${error.message}"
    }
}

/**
 * The ad-source identifiers that every source-event summary appends.
 */
private fun AdvertisingPortAdInfo.toDebugSummary(): String {
    return "placementId=$placementId, networkId=$networkId, networkName=$networkName, sourceIndex=$sourceIndex, loadId=$loadId"
}

/** An adapter session the client keeps in its registry until it is destroyed. */
internal interface AdvertisingAdapterSession : AdSession {
    /** Tears down a session whose registration was refused; throws when the backend fails. */
    fun destroyRejectedCreation()
}

/**
 * [FullscreenAdSession] over one backend session: backend events become [AdEvent]s and move the
 * state (Loaded -> Ready, Shown/PlayStarted -> Showing, Closed -> Closed, failures -> Failed); a
 * show counts as acknowledged once the backend confirmed or settled it. [onDestroyed] runs once,
 * when the session is destroyed.
 */
internal class AdvertisingAdapterFullscreenSession(
    private val portSession: AdvertisingPortFullscreenSession,
    scope: CoroutineScope,
    private val adPagePresenceProbe: AdPagePresenceProbe,
    private val onDestroyed: (AdvertisingAdapterSession) -> Unit,
) : FullscreenAdSession, AdvertisingAdapterSession {
    /**
     * Guards rawState, mutableState, phase and destroyed together; event handling, the commands
     * and destruction all take it.
     */
    private val lock = Any()
    /**
     * The raw state drives command checks and the Closed guard, while mutableState is what callers
     * observe.
     */
    private val rawState = MutableStateFlow<AdSessionState>(AdSessionState.Created)
    private val mutableState = MutableStateFlow<AdSessionState>(AdSessionState.Created)
    override val state: StateFlow<AdSessionState> = mutableState.asStateFlow()
    /**
     * Emitting never suspends: beyond the 16 extra slots a slow collector loses the oldest events,
     * and events emitted while nobody collects are lost.
     */
    private val mutableEvents = MutableSharedFlow<AdEvent>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val events: Flow<AdEvent> = mutableEvents.asSharedFlow()
    private var phase = ShowAcknowledgementPhase.Idle
    private var destroyed = false

    /**
     * Runs in the given scope until markDestroyed cancels it.
     */
    private val eventJob: Job = scope.launch {
        portSession.events.collect { onPortEvent(it) }
    }
    private val sourceEventJob: Job = scope.launch {
        portSession.sourceEvents.collect { event -> toBidDebugLogger.d { "source ${event.toDebugSummary()}" } }
    }

    /**
     * Writes both flows together, so the published value reflects the phase current at the write.
     * A phase change alone does not republish; the value is recomputed only here, and the
     * re-entrant lock lets callers that already hold it call this.
     */
    private fun setState(state: AdSessionState) = synchronized(lock) {
        rawState.value = state
        mutableState.value = state.toAdvertisingState(phase)
    }

    private fun onPortEvent(event: AdvertisingPortEvent) {
        // Logged before the destroyed check, so late events still show up in the debug log.
        toBidDebugLogger.d { "session ${event.toDebugSummary()}" }
        synchronized(lock) {
            if (destroyed) return
            // The phase moves before the state is written below, so that write is mapped with the
            // new phase. Example: during LoadAndShowLoading a Shown event gives
            // LoadAndShowConfirmed, in any other phase plain Confirmed.
            showAcknowledgementPhase(event)?.let { acknowledged ->
                phase = when {
                    phase == ShowAcknowledgementPhase.LoadAndShowLoading ||
                        phase == ShowAcknowledgementPhase.LoadAndShowConfirmed -> acknowledged.toLoadAndShowPhase()
                    else -> acknowledged
                }
            }
        }
        // Events paired with a null state only emit and leave the state unchanged.
        val (next, adEvent) = when (event) {
            is AdvertisingPortEvent.Loaded -> AdSessionState.Ready to AdEvent.Loaded(event.placementId)
            is AdvertisingPortEvent.LoadFailed -> event.error.toLoadError().let { AdSessionState.Failed(it) to AdEvent.LoadFailed(it, event.placementId) }
            is AdvertisingPortEvent.Shown -> AdSessionState.Showing to AdEvent.Shown(event.adInfo.toAdInfo())
            is AdvertisingPortEvent.ShowFailed -> event.error.toShowError().let { AdSessionState.Failed(it) to AdEvent.ShowFailed(it, event.placementId) }
            is AdvertisingPortEvent.Clicked -> null to AdEvent.Clicked(event.adInfo.toAdInfo())
            is AdvertisingPortEvent.Closed -> AdSessionState.Closed to AdEvent.Closed(event.adInfo?.toAdInfo())
            is AdvertisingPortEvent.RewardEarned -> null to AdEvent.RewardEarned(event.adInfo.toAdInfo(), event.reward.toAdRewardInfo())
            is AdvertisingPortEvent.PlayStarted -> AdSessionState.Showing to AdEvent.PlayStarted(event.adInfo.toAdInfo())
            is AdvertisingPortEvent.PlayEnded -> null to AdEvent.PlayEnded(event.adInfo.toAdInfo())
            is AdvertisingPortEvent.AutoLoadSucceeded -> null to AdEvent.AutoLoadSucceeded(event.placementId)
            is AdvertisingPortEvent.AutoLoadFailed -> null to AdEvent.AutoLoadFailed(event.error.toLoadError(), event.placementId)
            is AdvertisingPortEvent.AutoRefreshSucceeded -> null to AdEvent.AutoRefreshSucceeded(event.adInfo.toAdInfo())
            is AdvertisingPortEvent.AutoRefreshFailed -> null to AdEvent.AutoRefreshFailed(event.error.toLoadError(), event.placementId)
        }
        // A Showing from PlayStarted after Shown, or a late event after Closed, keeps the state.
        synchronized(lock) {
            // Destruction may have run between the two locked blocks; checking again keeps a
            // destroyed session from leaving Destroyed or emitting.
            if (destroyed) return
            if (next != null && rawState.value != AdSessionState.Closed) setState(next)
        }
        // Emitted after the lock is released; with DROP_OLDEST tryEmit does not fail, so its
        // result can be ignored.
        mutableEvents.tryEmit(adEvent)
    }

    override fun load(): AdResult<Unit> {
        synchronized(lock) {
            if (destroyed) return AdResult.Failure(AdError.SessionDestroyed)
            val current = rawState.value
            // Loading is allowed from Created or after a failure, so a failed load or show can be
            // retried; every other state is rejected with the current state attached.
            if (current != AdSessionState.Created && current !is AdSessionState.Failed) {
                return AdResult.Failure(AdError.InvalidSessionState(current, AdSessionCommand.Load))
            }
            setState(AdSessionState.Loading)
        }
        // The backend call runs outside the lock. On success the state stays Loading until a
        // Loaded event moves it to Ready; a synchronous failure marks the session Failed.
        return portSession.load().fold(
            onSuccess = { AdResult.Success(Unit) },
            onFailure = { exception ->
                val error = exception.toBackendError()
                setState(AdSessionState.Failed(error))
                AdResult.Failure(error)
            },
        )
    }

    override suspend fun show(): AdResult<Unit> {
        synchronized(lock) {
            if (destroyed) return AdResult.Failure(AdError.SessionDestroyed)
            val current = rawState.value
            if (current != AdSessionState.Ready) {
                return AdResult.Failure(AdError.InvalidSessionState(current, AdSessionCommand.Show))
            }
            // Pending marks a show that waits for a confirming or settling event; the raw state
            // stays Ready until the backend reports Shown or PlayStarted.
            phase = ShowAcknowledgementPhase.Pending
        }
        toBidDebugLogger.d { "session show, pagePresence=${adPagePresenceProbe.current()}, probe=${adPagePresenceProbe.sourceName()}" }
        // A port exception keeps its structured error, mapped as a show error; anything else
        // becomes a Show error with its message. The phase is settled before Failed is written, so
        // the published state uses the settled phase.
        return portSession.show().fold(
            onSuccess = { AdResult.Success(Unit) },
            onFailure = { exception ->
                val error = (exception as? AdvertisingPortException)?.portError?.toShowError()
                    ?: AdError.Show(message = exception.message.orEmpty())
                synchronized(lock) { phase = ShowAcknowledgementPhase.Settled }
                setState(AdSessionState.Failed(error))
                AdResult.Failure(error)
            },
        )
    }

    /** Marks the session destroyed; false when it already was. */
    private fun markDestroyed(): Boolean = synchronized(lock) {
        // Both collectors are cancelled and Destroyed is published inside the lock, so no event
        // handled afterwards can change the state.
        if (destroyed) return false
        destroyed = true
        eventJob.cancel()
        sourceEventJob.cancel()
        setState(AdSessionState.Destroyed)
        true
    }

    override suspend fun destroy(): AdResult<Unit> {
        // A repeat destroy reports success without calling the backend or onDestroyed again.
        if (!markDestroyed()) return AdResult.Success(Unit)
        return try {
            portSession.destroy().fold(
                onSuccess = { AdResult.Success(Unit) },
                onFailure = { AdResult.Failure(it.toBackendError()) },
            )
        } finally {
            // Runs even when the backend teardown fails or throws, so the owner always learns of
            // the first destruction.
            onDestroyed(this)
        }
    }

    override fun destroyRejectedCreation() {
        // Does not call onDestroyed, because the session was refused registration; a backend
        // failure is rethrown by getOrThrow.
        if (markDestroyed()) portSession.destroy().getOrThrow()
    }
}
