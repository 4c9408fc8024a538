/*
 * Shows rewarded and other ad requests as a queued overlay, and runs each request through an
 * AdSessionDetacher that can release it early, cap its load phase or end it with a timeout result.
 * request() builds per-request state keyed by correlationId (an optional signature sink, a slot
 * trace, and early-release and load-cap settings) and publishes it before calling the queue's own
 * request. OverlayContent reads that state once per correlationId and wires the render host's
 * callbacks to the notify methods. Those methods feed the flows that the early-release and
 * load-cap waits collect. When request() finishes, its finally block removes only the map entries
 * it put in itself.
 */
package com.yy.myuko.shared.presentation.ad

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

import arrow.core.Either
import arrow.core.left

import com.yy.myuko.core.ui.foundation.overlay.QueueOverlay
import com.yy.myuko.feature.ad.facade.AdClient
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdIssuedSignatureSink
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.AdSlot
import com.yy.myuko.shared.domain.ad.AdSlotTrace
import com.yy.myuko.shared.domain.ad.AdSuccess
import com.yy.myuko.shared.domain.ad.AdSlot.HomeInterstitial
import com.yy.myuko.shared.domain.ad.AdSlot.PlayerInterstitial
import com.yy.myuko.shared.domain.ad.AdSlot.Splash
import com.yy.myuko.shared.domain.ad.usecase.AdSessionUseCase
import com.yy.myuko.shared.domain.ad.usecase.ReportAdSdkEventUseCase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update

/**
 * Results are Either values: Left carries an AdError for a failure or timeout, and Right carries
 * an AdSuccess.
 */
open class RewardedAdOverlay(

    private val sessionUseCase: AdSessionUseCase,
    private val adClient: AdClient,
    private val reportEventUseCase: ReportAdSdkEventUseCase,
    private val stuckWatchdogReporter: AdStuckWatchdogReporter,
    private val stuckAdOverlayGuard: StuckAdOverlayGuard,
    internal val hostOrientationLock: AdHostOrientationLock,
) : QueueOverlay<AdRequest, Either<AdError, AdSuccess>>(), PreRollAdGate {


    /**
     * This is the default timeout result; a request with a signature sink swaps it through
     * timeoutResultOf in request().
     */
    override val timeoutResult: Either<AdError, AdSuccess> = AdError.Timeout.left()

    /**
     * 1 800 000 ms is 30 minutes, far above the 30 000 ms caps that the detacher, early release
     * and load cap use.
     */
    override val timeoutMs: Long = 1_800_000L

    override val zIndex: Int = 20

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others started in this
     * scope.
     */
    private val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The pre-show wait is capped at 30 000 ms, i.e. 30 s.
     */
    private val detacher = AdSessionDetacher(
        parentScope = sessionScope,
        preShowTimeoutMs = 30_000L,
        adForegroundState = { stuckAdOverlayGuard.foregroundState() },
        adForegroundTracked = { stuckAdOverlayGuard.tracksForeground() },
    )

    /**
     * request() adds an entry here only for requests that carry a timeout signature; its finally
     * block removes the entry only if it is still the same instance, so a newer request with the
     * same id keeps its own entry.
     */
    private val _issuedSignatures = MutableStateFlow<Map<String, AdIssuedSignatureSink>>(emptyMap())

    /**
     * request() adds a trace for every request; finishTrace removes it with the same identity
     * check.
     */
    private val _slotTraces = MutableStateFlow<Map<String, AdSlotTrace>>(emptyMap())

    /**
     * Holds the ids whose overlay content is currently composed; the load cap's awaitLoadStarted
     * waits for an id to appear here.
     */
    private val _loadStartedIds = MutableStateFlow<Set<String>>(emptySet())

    /**
     * These two sets form an abandon handshake: early release adds the id to requests, and the
     * host sees that set; the host's onLoadAbandoned adds an ack, which awaitAbandonAck waits for;
     * clearLoadAbandon clears both.
     */
    private val _loadAbandonRequests = MutableStateFlow<Set<String>>(emptySet())
    private val _loadAbandonAcks = MutableStateFlow<Set<String>>(emptySet())

    /**
     * With no replay, an id emitted while nobody collects is lost; DROP_OLDEST means tryEmit never
     * suspends or fails.
     */
    private val _adShownEvents = MutableSharedFlow<String>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val adShownEvents: SharedFlow<String> = _adShownEvents.asSharedFlow()

    /**
     * Replay 1 lets a collector that subscribes late still see the latest id, but only the latest:
     * if request B emits after A, a late wait for A misses A's event.
     */
    private val _adPageShownEvents = MutableSharedFlow<String>(
        replay = 1, extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val adPageShownEvents: SharedFlow<String> = _adPageShownEvents.asSharedFlow()

    private val _adContainerShownEvents = MutableSharedFlow<String>(
        replay = 1, extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val adContainerShownEvents: SharedFlow<String> = _adContainerShownEvents.asSharedFlow()

    /**
     * Set when a container is shown, and cleared only by notifyAdLeftScreen for the same id.
     */
    private val _onScreenAdCorrelationId = MutableStateFlow<String?>(null)

    val onScreenAdCorrelationId: StateFlow<String?> = _onScreenAdCorrelationId.asStateFlow()

    private val _adLoadedEvents = MutableSharedFlow<String>(
        replay = 1, extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val adLoadedEvents: SharedFlow<String> = _adLoadedEvents.asSharedFlow()

    /**
     * The set of ids cleared to show; it is handed to the host as triggerShowSignal, requestShow
     * adds to it and the result callback removes from it.
     */
    private val _showClearances = MutableStateFlow<Set<String>>(emptySet())

    private val showClearances: StateFlow<Set<String>> = _showClearances.asStateFlow()

    @Composable
    override fun Overlay(event: AdRequest, onComplete: (Either<AdError, AdSuccess>) -> Unit) {
        // When onComplete changes, the keyed group is discarded, so every remember and
        // DisposableEffect below starts fresh instead of keeping the previous callback's state.
        key(onComplete) {
            OverlayContent(event, onComplete)
        }
    }

    @Composable
    private fun OverlayContent(
        request: AdRequest,
        onResult: (Either<AdError, AdSuccess>) -> Unit,
    ) {
        // Both pre-roll values are computed once per correlationId and are not recalculated on
        // recomposition.
        val preRollDelayMs = remember(request.correlationId) { preRollLoadedDelayMsOf(request) }

        val preRollForceTimeout = remember(request.correlationId) { preRollForceTimeoutOf(request) }

        val correlationId = request.correlationId
        // The id is added when this content enters composition and removed on dispose, so the set
        // tracks the overlays that are live right now.
        DisposableEffect(correlationId) {
            _loadStartedIds.update { it + request.correlationId }
            onDispose { _loadStartedIds.update { it - request.correlationId } }
        }
        // The detacher is told about the commit first, then the guard publishes a splash or
        // interstitial session for this id.
        val onShowCommitted = remember(request) {
            {
                notifyShowCommitted(request.correlationId)
                onSplashShowCommitted(request)
            }
        }

        val onAdContainerShown = remember(request) {
            { notifyAdContainerShown(request.correlationId) }
        }

        val onAdShown = remember(request) {
            { notifyAdShown(request.correlationId) }
        }

        val onAdLoaded = remember(request) {
            { notifyAdLoaded(request.correlationId) }
        }

        // Clears the on-screen id and any guard session when the host reports that the ad left the
        // screen.
        val onAdLeftScreen = remember(request) {
            {
                notifyAdLeftScreen(request.correlationId)
                onSplashSessionEnded(request)
            }
        }

        val onAdPageShown = remember(request) {
            { notifyAdPageShown(request.correlationId) }
        }

        // This is read once; it is null when request() made no sink because the request carries no
        // timeout signature.
        val issuedSignature = remember(request.correlationId) {
            _issuedSignatures.value[request.correlationId]
        }

        val slotTrace = remember(request.correlationId) {
            _slotTraces.value[request.correlationId]
        }
        val orientation = currentWindowAdOrientation()
        // Before the result is passed on, the show clearance is cleared so a later request reusing
        // this id is not shown at once; the left-screen and session cleanup is repeated here,
        // which is harmless because compareAndSet only clears a matching id.
        val onResultWithCleanup: (Either<AdError, AdSuccess>) -> Unit = remember(request, onResult) {
            { result ->
                clearShowClearance(request.correlationId)
                notifyAdLeftScreen(request.correlationId)
                onSplashSessionEnded(request)
                onResult(result)
            }
        }
        // Every callback is remembered, so recomposition hands the host stable instances rather
        // than new lambdas.
        AdSdkRenderHost(
            request = request,
            sessionUseCase = sessionUseCase,
            adClient = adClient,
            reportEventUseCase = reportEventUseCase,
            onShowCommitted = onShowCommitted,
            onAdContainerShown = onAdContainerShown,
            onAdShown = onAdShown,
            onAdLoaded = onAdLoaded,
            onAdLeftScreen = onAdLeftScreen,
            triggerShowSignal = showClearances,
            orientation = orientation,

            onInfoClick = remember(stuckAdOverlayGuard) { stuckAdOverlayGuard::onInfoClick },
            onInfoClosed = remember(stuckAdOverlayGuard) { stuckAdOverlayGuard::onInfoClosed },

            onEezyFlickPlayerAvailable = remember(stuckWatchdogReporter) {
                stuckWatchdogReporter::onPlayerAvailable
            },

            onAdClick = remember(stuckAdOverlayGuard) { stuckAdOverlayGuard::onAdClick },
            onAdClickReturned = remember(stuckAdOverlayGuard) { stuckAdOverlayGuard::onAdClickReturned },

            onPageBlockChanged = remember(stuckAdOverlayGuard) { stuckAdOverlayGuard::setPageBlocked },
            onVideoPlaybackChanged = remember(stuckAdOverlayGuard) { stuckAdOverlayGuard::setVideoPlaying },

            onNavBackDown = remember(stuckAdOverlayGuard) { stuckAdOverlayGuard::onHardwareBackDown },
            onNavBackFired = remember(stuckAdOverlayGuard) { stuckAdOverlayGuard::onHardwareBackFired },
            loadAbandonRequests = _loadAbandonRequests,
            onLoadAbandoned = remember(request) { { notifyLoadAbandoned(request.correlationId) } },

            issuedSignature = issuedSignature,
            slotTrace = slotTrace,
            onAdPageShown = onAdPageShown,
            preRollDelayMs = preRollDelayMs,
            preRollForceTimeout = preRollForceTimeout,
            onResult = onResultWithCleanup,
        )
    }

    /**
     * This is the queue's own enqueue-and-display call, run as the block of detacher.run so that
     * it happens under the detacher's caps.
     */
    private suspend fun baseRequest(request: AdRequest): Either<AdError, AdSuccess> =
        super.request(request)

    private fun clearLoadAbandon(correlationId: String) {
        _loadAbandonRequests.update { it - correlationId }
        _loadAbandonAcks.update { it - correlationId }
    }

    /**
     * An ack is added only while an abandon request is pending; an abandon the host reports on its
     * own leaves the acks unchanged.
     */
    private fun notifyLoadAbandoned(correlationId: String) {
        if (correlationId in _loadAbandonRequests.value) {
            _loadAbandonAcks.update { it + correlationId }
        }
    }

    private fun clearShowClearance(correlationId: String) {
        _showClearances.update { it - correlationId }
    }

    private fun isInterstitialSlot(slot: AdSlot): Boolean =
        slot == HomeInterstitial || slot == PlayerInterstitial

    /**
     * HomeInterstitial and PlayerInterstitial clear the interstitial session, Splash clears the
     * splash session, and other slots do nothing.
     */
    private fun onSplashSessionEnded(request: AdRequest) {
        if (request.slot == Splash) stuckAdOverlayGuard.clearSplashSession(request.correlationId)
        if (isInterstitialSlot(request.slot)) stuckAdOverlayGuard.clearInterstitialSession(request.correlationId)
    }

    private fun onSplashShowCommitted(request: AdRequest) {
        if (request.slot == Splash) stuckAdOverlayGuard.publishSplashSession(request.correlationId)
        if (isInterstitialSlot(request.slot)) stuckAdOverlayGuard.publishInterstitialSession(request.correlationId)
    }

    internal fun notifyShowCommitted(correlationId: String) {
        detacher.markShowCommitted(correlationId)
    }

    internal fun notifyAdShown(correlationId: String) {
        _adShownEvents.tryEmit(correlationId)
    }

    internal fun notifyAdPageShown(correlationId: String) {
        _adPageShownEvents.tryEmit(correlationId)
    }

    internal fun notifyAdContainerShown(correlationId: String) {
        // The on-screen id is set before the event is emitted, so a collector reacting to the
        // event already sees this id as on screen.
        _onScreenAdCorrelationId.value = correlationId
        _adContainerShownEvents.tryEmit(correlationId)
    }

    internal fun notifyAdLoaded(correlationId: String) {
        _adLoadedEvents.tryEmit(correlationId)
    }

    internal fun notifyAdLeftScreen(correlationId: String) {
        // compareAndSet clears the value only if it still holds this id, so a late left-screen
        // call from ad A cannot clear ad B.
        _onScreenAdCorrelationId.compareAndSet(correlationId, null)
    }

    /**
     * This adds the id to showClearances, the set the host observes as triggerShowSignal.
     */
    fun requestShow(correlationId: String) {
        _showClearances.update { it + correlationId }
    }

    private fun earlyReleaseOf(request: AdRequest): AdEarlyRelease? {
        // This returns null when earlyReleaseAfterMsOf gives no delay for this request (30 000 ms
        // is passed in), so the request gets no early release.
        val afterMs = earlyReleaseAfterMsOf(request, 30_000L) ?: return null
        val correlationId = request.correlationId
        return AdEarlyRelease(
            afterMs = afterMs,

            awaitLoadStarted = {

                merge(adContainerShownEvents, adLoadedEvents).first { it == correlationId }
            },
            requestAbandon = { _loadAbandonRequests.update { it + correlationId } },
            awaitAbandonAck = {

                _loadAbandonAcks.first { correlationId in it }
            },
        )
    }

    private fun loadPhaseCapOf(request: AdRequest): AdLoadPhaseCap? {
        // The load-phase cap is preferred, with the task-reward live cap as fallback. If only the
        // switch-gate cap exists, capMs falls back to 30 000. Example: startupGateLoadCapMs = 8000
        // and a gate cap of 8000 gives startupGate true, while startupGateLoadCapMs = 0 gives
        // false.
        val gateCap = loadPhaseCapMsOf(request, 30_000L) ?: taskRewardLiveLoadCapMsOf(request, 30_000L)
        val switchGateCap = switchGateTotalCapMsOf(request)
        if (gateCap == null && switchGateCap == null) return null
        val correlationId = request.correlationId
        return AdLoadPhaseCap(
            capMs = gateCap ?: 30_000L,
            awaitLoadStarted = {
                _loadStartedIds.first { correlationId in it }
            },
            awaitAlive = {
                merge(adContainerShownEvents, adLoadedEvents).first { it == correlationId }
            },

            totalCapMs = switchGateCap,
            slotCode = request.slot.code,
            // True when the gate cap is exactly the request's positive startup cap
            startupGate = gateCap != null
                && request.startupGateLoadCapMs?.takeIf { it > 0 }?.let { it == gateCap } == true,
        )
    }

    override suspend fun request(request: AdRequest): Either<AdError, AdSuccess> {
        val earlyRelease = earlyReleaseOf(request)
        val loadPhaseCap = loadPhaseCapOf(request)
        // Only requests that carry a timeout signature get a sink. Without one, the timeout result
        // is the plain timeoutResult.
        val walletSignature = if (request.carriesTimeoutSignature()) {
            AdIssuedSignatureSink(slotCode = request.slot.code, correlationId = request.correlationId)
        } else null
        // The sink is published before detacher.run, so OverlayContent can read it when the
        // overlay composes.
        if (walletSignature != null) {
            _issuedSignatures.update { it + (request.correlationId to walletSignature) }
        }

        val trace = AdSlotTrace(slotCode = request.slot.code, correlationId = request.correlationId)
        _slotTraces.update { it + (request.correlationId to trace) }

        val cheapLoadSignal = when {
            // For a request with holdForShowTrigger, an ad-loaded event also satisfies the
            // container signal; otherwise only a shown container does.
            request.holdForShowTrigger -> merge(adContainerShownEvents, adLoadedEvents)
            else -> adContainerShownEvents
        }
        // This is passed as onDetachedComplete; it finishes the trace and drops the map entry only
        // if the entry is still this trace.
        val finishTrace: (Either<AdError, AdSuccess>?) -> Unit = { result ->
            trace.finish(result)
            _slotTraces.update { if (it[request.correlationId] === trace) it - request.correlationId else it }
        }
        // The finally block runs on success, exception or cancellation, so the abandon sets and
        // the sink entry never outlive the call.
        try {
            return detacher.run(
                correlationId = request.correlationId,
                containerShownSignal = cheapLoadSignal,
                timeoutResult = timeoutResult,
                earlyRelease = earlyRelease,
                loadPhaseCap = loadPhaseCap,
                timeoutResultOf = { walletSignature?.timeoutResult() ?: timeoutResult },
                onDetachedComplete = finishTrace,
            ) { baseRequest(request) }
        } finally {
            if (earlyRelease != null) clearLoadAbandon(request.correlationId)
            if (walletSignature != null) {
                _issuedSignatures.update { if (it[request.correlationId] === walletSignature) it - request.correlationId else it }
            }
        }
    }

    /**
     * [request] wrapped in the click loading phase: [onLoading] reports the phase, which ends when
     * the request's ad container shows or [block] returns; the host orientation stays locked
     * meanwhile.
     */
    suspend fun requestWithLoadingPhase(
        request: AdRequest,
        onLoading: (Boolean) -> Unit,
        block: suspend () -> Either<AdError, AdSuccess>,
    ): Either<AdError, AdSuccess> =
        withAdLoadingPhase(adContainerShownEvents, request.correlationId, onLoading, hostOrientationLock, block)

    private companion object
}

/**
 * Pre-roll and switch-episode gates without a prepared session may end on their load cap; their
 * timeout carries the signature issued for the request.
 */
private fun AdRequest.carriesTimeoutSignature(): Boolean =
    (slot == AdSlot.PlayerPreRoll || slot == AdSlot.PlayerSwitchEpisode) && preparedRewardSession == null
