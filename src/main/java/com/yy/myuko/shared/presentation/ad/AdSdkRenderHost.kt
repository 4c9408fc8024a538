/*
 * Drives one full-screen ad request from issued config to settled result. AdSdkRenderHost runs the
 * session use case, which hands each config to a per-request SdkRenderBridge. The bridge's
 * PendingRender composes SdkSessionRender once per config; it creates the SDK reward session,
 * collects its events, loads it, waits for Ready and commits the show once the gates open.
 * AdEventTracker mirrors SDK events as reports, and recordRewardWatchSource keeps the serving
 * network. Reports and session destruction are launched on a file-wide supervisor scope on
 * Dispatchers.Default, so they continue after the composition that started them is gone.
 */
package com.yy.myuko.shared.presentation.ad

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import arrow.core.Either
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.feature.ad.facade.AdClient
import com.yy.myuko.feature.ad.facade.AdEvent
import com.yy.myuko.feature.ad.facade.AdResult
import com.yy.myuko.feature.ad.facade.AdSessionState
import com.yy.myuko.feature.ad.facade.AdType
import com.yy.myuko.feature.ad.facade.RewardAdRequest
import com.yy.myuko.shared.domain.ad.AdConfig
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdEventType
import com.yy.myuko.shared.domain.ad.AdIssuedSignatureSink
import com.yy.myuko.shared.domain.ad.AdOrientation
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.AdSdkErrorDiagnostic
import com.yy.myuko.shared.domain.ad.AdSdkErrorPhase
import com.yy.myuko.shared.domain.ad.AdSdkEvent
import com.yy.myuko.shared.domain.ad.AdSdkEventContext
import com.yy.myuko.shared.domain.ad.AdSlotTrace
import com.yy.myuko.shared.domain.ad.AdSuccess
import com.yy.myuko.shared.domain.ad.usecase.AdSessionUseCase
import com.yy.myuko.shared.domain.ad.usecase.ReportAdSdkEventUseCase
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.yy.myuko.feature.ad.facade.AdError as SdkError

/** Reports and session teardown outlive the composition that started them. */
private val adRenderHostScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

/**
 * Mirrors the SDK events of one rendered config to [ReportAdSdkEventUseCase]: lifecycle events by
 * type, load and show failures with their diagnostic; the duration counts from the tracker's start.
 */
class AdEventTracker(
    private val reportEventUseCase: ReportAdSdkEventUseCase,
    private val request: AdRequest,
    private val config: AdConfig,
    private val nowMs: () -> Long = { currentTimeMillis() },
) {
    // Captured when the tracker is built, once per config composition, so every reported duration
    // is measured from when that config began rendering.
    private val startedAtMs = nowMs()

    fun trackSdkEvent(event: AdEvent) {
        // Only lifecycle, reward and failure events are reported; any other event, such as
        // PlayStarted, returns here without a report.
        val type = when (event) {
            is AdEvent.Loaded -> AdEventType.Loaded
            is AdEvent.Shown -> AdEventType.Show
            is AdEvent.Clicked -> AdEventType.Click
            is AdEvent.Closed -> AdEventType.Close
            is AdEvent.RewardEarned -> AdEventType.Reward
            is AdEvent.LoadFailed, is AdEvent.ShowFailed -> AdEventType.Error
            else -> return
        }
        // Both failures share the Error type, and the phase tells them apart: Load for load
        // failures, Play for show failures. Every other event carries no diagnostic.
        val diagnostic = when (event) {
            is AdEvent.LoadFailed -> diagnosticOf(AdSdkErrorPhase.Load, event.error, event.placementId)
            is AdEvent.ShowFailed -> diagnosticOf(AdSdkErrorPhase.Play, event.error, event.placementId)
            else -> null
        }
        // Elapsed milliseconds are clamped into the Int range. A clock that moved backwards gives
        // 0 rather than a negative value, and anything past Int.MAX_VALUE (about 24.8 days) is
        // capped.
        val sdkEvent = AdSdkEvent(type, (nowMs() - startedAtMs).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(), diagnostic)
        val context = AdSdkEventContext(
            slotCode = config.slotCode,
            signature = config.signature,
            nonce = config.nonce,
            playbackDiagnosticSessionId = request.playbackDiagnosticSessionId,
        )
        // Each report is launched separately on the host scope, so it outlives the composition.
        // Reports may run in parallel on Dispatchers.Default and are not ordered against each
        // other.
        adRenderHostScope.launch { reportEventUseCase(context, sdkEvent) }
    }

    // The name falls back to "AdError" when the class has no simple name. The code is the SDK code
    // parsed as an Int, or 0 when absent or not numeric ("E12" gives 0). Network messages come
    // from Load or Show errors, otherwise the list is empty.
    private fun diagnosticOf(phase: AdSdkErrorPhase, error: SdkError, placementId: String) = AdSdkErrorDiagnostic(
        phase = phase,
        name = error::class.simpleName ?: "AdError",
        code = error.sdkCode()?.toIntOrNull() ?: 0,
        message = error.description,
        placementId = placementId,
        rawAdnMessages = (error as? SdkError.Load)?.adnMessages ?: (error as? SdkError.Show)?.adnMessages.orEmpty(),
    )
}

/** Remembers which ad network served the watch, from the first event that names one. */
internal fun RewardWatchHandle.recordRewardWatchSource(event: AdEvent) {
    // Only Shown, PlayStarted and RewardEarned carry the ad info that can name a network.
    val info = when (event) {
        is AdEvent.Shown -> event.adInfo
        is AdEvent.PlayStarted -> event.adInfo
        is AdEvent.RewardEarned -> event.adInfo
        else -> null
    }
    // The first non-blank name wins and later events never overwrite it; null or blank names leave
    // it unset for a later event.
    if (networkName == null) info?.networkName?.takeIf { it.isNotBlank() }?.let { networkName = it }
}

/** The ad container is on screen once the SDK reports it shown or playing. */
internal fun AdEvent.isAdContainerShown(): Boolean = this is AdEvent.Shown || this is AdEvent.PlayStarted

/**
 * Narrower than isAdContainerShown: a Shown event alone does not count as playback.
 */
internal fun AdEvent.isAdPlaybackStarted(): Boolean = this is AdEvent.PlayStarted

/**
 * Renders one full-screen ad request through the ad SDK facade: [sessionUseCase] issues the
 * request's config, the SDK session loads it, shows it once the show gates open ([triggerShowSignal]
 * for requests held for a trigger, the loaded delay and force-timeout debug gates), and the SDK
 * events settle the render; [onResult] receives the session's result. The stuck-ad hooks
 * (info page, back key, page blocking, OOM) belong to SDK views the facade does not expose; they
 * are kept for hosts that report them.
 */
@Composable
internal fun AdSdkRenderHost(
    request: AdRequest,
    sessionUseCase: AdSessionUseCase,
    adClient: AdClient,
    reportEventUseCase: ReportAdSdkEventUseCase,
    onShowCommitted: () -> Unit,
    triggerShowSignal: StateFlow<Set<String>>,
    orientation: AdOrientation,
    onResult: (Either<AdError, AdSuccess>) -> Unit,
    onAdContainerShown: () -> Unit = {},
    onAdShown: () -> Unit = {},
    onAdLoaded: () -> Unit = {},
    onAdLeftScreen: () -> Unit = {},
    onAdPageShown: () -> Unit = {},
    slotTrace: AdSlotTrace? = null,
    issuedSignature: AdIssuedSignatureSink? = null,
    loadAbandonRequests: StateFlow<Set<String>>? = null,
    onLoadAbandoned: () -> Unit = {},
    preRollDelayMs: Long = 0L,
    preRollForceTimeout: Boolean = false,
    onInfoClick: () -> Unit = {},
    onInfoClosed: () -> Unit = {},
    onEezyFlickPlayerAvailable: () -> Unit = {},
    onAdClick: () -> Unit = {},
    onAdClickReturned: () -> Unit = {},
    onPageBlockChanged: (Boolean) -> Unit = {},
    onVideoPlaybackChanged: (Boolean) -> Unit = {},
    onNavBackDown: () -> Unit = {},
    onNavBackFired: () -> Unit = {},
    onPreloadDismissed: () -> Unit = {},
    activeAdKey: () -> String? = { null },
    onPlayStartedTimeout: () -> Unit = {},
    onReadyBeforePlayTimeout: () -> Unit = {},
    onStuckWatchdog: (String, AdCloseProbeResult) -> Unit = { _, _ -> },
    onAdVisible: () -> Unit = {},
    onAdHidden: () -> Unit = {},
    onVisibleOom: () -> Unit = {},
    onProviderOom: () -> Unit = {},
) {
    // A fresh bridge per request, so configs and abandon state from an earlier request never reach
    // a new one.
    val bridge = remember(request) { SdkRenderBridge() }
    // Lets the effect below, keyed only on request, call the latest onResult without restarting
    // the session when the caller passes a new lambda.
    val currentOnResult by rememberUpdatedState(onResult)
    LaunchedEffect(request) {
        // The trace and the signature sink ride in the context so the session use case records into them.
        val context = listOfNotNull<CoroutineContext.Element>(slotTrace, issuedSignature)
            .fold(EmptyCoroutineContext as CoroutineContext) { acc, element -> acc + element }
        // With neither element present, the fold leaves an empty context and the session runs
        // without them.
        val result = withContext(context) {
            // Each config the use case issues is handed to the bridge, whose PendingRender below
            // composes it.
            sessionUseCase.run(request) { config -> bridge.requestRender(config) }
        }
        // Reached only when run returns. If request changes or the host leaves composition first,
        // the effect is cancelled and no result is delivered for that request.
        currentOnResult(result)
    }
    if (loadAbandonRequests != null) {
        // Restarts with a new request or flow, so a watcher never acts on an earlier request's
        // correlation id.
        LaunchedEffect(request, loadAbandonRequests) {
            // Suspends until this request's correlation id is in the set; the set's current value
            // is checked first.
            loadAbandonRequests.first { request.correlationId in it }
            // A committed show refuses the abandon and sends no ack, so the detacher lets it play.
            if (bridge.abandonLoad("load_cap")) {
                // The trace and the callback fire only when the bridge accepted the abandon.
                slotTrace?.onLoadAbandoned()
                onLoadAbandoned()
            }
        }
    }
    bridge.PendingRender { config, onAdEvent, onCredentialExpired ->
        key(config) {
            // key(config) gives every config its own composition, so a new config from the bridge
            // drops the old session's remembered state and runs its dispose.
            SdkSessionRender(
                request = request,
                config = config,
                adClient = adClient,
                reportEventUseCase = reportEventUseCase,
                bridge = bridge,
                onAdEvent = forceTimeoutEventFilter(preRollForceTimeout, request.correlationId, onAdEvent),
                onCredentialExpired = onCredentialExpired,
                triggerShowSignal = triggerShowSignal,
                orientation = orientation,
                slotTrace = slotTrace,
                preRollDelayMs = preRollDelayMs,
                preRollForceTimeout = preRollForceTimeout,
                onShowCommitted = onShowCommitted,
                onAdContainerShown = {
                    onAdVisible()
                    slotTrace?.onAdPageOnTop()
                    onAdContainerShown()
                    onAdPageShown()
                },
                onAdShown = {
                    onVideoPlaybackChanged(true)
                    onAdShown()
                },
                onAdLoaded = onAdLoaded,
                onTerminal = {
                    onVideoPlaybackChanged(false)
                    onAdHidden()
                    onAdLeftScreen()
                },
                onAdClick = onAdClick,
            )
        }
    }
}

/**
 * Renders one config as an SDK reward session for config.placementId. The session is created once,
 * and the creation result goes to reportSessionCreateFailure. The effects then arm the credential
 * expiry, collect events, load and wait for Ready, and pass readiness through the delay and
 * force-timeout gates before committing the show. On dispose the session is destroyed off the
 * composition.
 */
@Composable
private fun SdkSessionRender(
    request: AdRequest,
    config: AdConfig,
    adClient: AdClient,
    reportEventUseCase: ReportAdSdkEventUseCase,
    bridge: SdkRenderBridge,
    onAdEvent: (AdEvent) -> Unit,
    onCredentialExpired: () -> Unit,
    triggerShowSignal: StateFlow<Set<String>>,
    orientation: AdOrientation,
    slotTrace: AdSlotTrace?,
    preRollDelayMs: Long,
    preRollForceTimeout: Boolean,
    onShowCommitted: () -> Unit,
    onAdContainerShown: () -> Unit,
    onAdShown: () -> Unit,
    onAdLoaded: () -> Unit,
    onTerminal: () -> Unit,
    onAdClick: () -> Unit,
) {
    val tracker = remember { AdEventTracker(reportEventUseCase, request, config) }
    // Checked once, before the session is created below, and used only to label the trace start as
    // pool or live.
    val pooled = remember { adClient.isPreloaded(AdType.Reward, config.placementId) }
    // Created once per config; an empty userId is sent as null.
    val sessionResult = remember {
        adClient.createReward(RewardAdRequest(config.placementId, userId = config.userId.ifEmpty { null }))
    }
    // readyToShow turns true once the session reaches Ready; delayedReady, not readyToShow, feeds
    // the show gate below.
    val readyToShow = remember { mutableStateOf(false) }
    val delayedReady = remember { mutableStateOf(false) }
    // Remembered here and handed to commitShowWhenReady, so they persist when its effect restarts.
    val showCommitted = remember { mutableStateOf(false) }
    val committedOrientation = remember { mutableStateOf(orientation) }
    // These flags are handed to the event collector and live as long as this config's composition.
    val terminalEventObserved = remember { mutableStateOf(false) }
    val adContainerShownNotified = remember { mutableStateOf(false) }
    val adShownNotified = remember { mutableStateOf(false) }
    val playEndedObserved = remember { mutableStateOf(false) }
    val rewardEarnedObserved = remember { mutableStateOf(false) }
    val clickedObserved = remember { mutableStateOf(false) }
    // Runs once per config composition and ahead of the early return below, so a failed session
    // creation still gets its trace start and failure report call.
    LaunchedEffect(Unit) {
        slotTrace?.onRenderStarted(if (pooled) "pool" else "live")
        reportSessionCreateFailure(sessionResult, config, tracker, onAdEvent, request)
    }
    // The credential stops counting once the session settles; until then an expired one ends it.
    LaunchedEffect(Unit) {
        // Computed before the check below. A deadline already passed gives a negative wait, which
        // is clamped to 0 so expiry fires at once; for example, expiry 10_000 with now 9_000 waits
        // 1_000 ms.
        val waitMs = config.credentialExpiresAtEpochMs - currentTimeMillis()
        // Long.MAX_VALUE marks a credential without expiry; the effect ends here and
        // onCredentialExpired is never called.
        if (config.credentialExpiresAtEpochMs == Long.MAX_VALUE) return@LaunchedEffect
        delay(waitMs.coerceAtLeast(0L))
        onCredentialExpired()
    }
    // When creation failed, composition stops here. No event, load, show or destroy effect is set
    // up; only the two effects above run.
    val session = (sessionResult as? AdResult.Success)?.value ?: return
    LaunchedEffect(session) {
        // Collects for as long as this composition lives. Clicks also call onAdClick before the
        // event is forwarded, and this host records no reward watch handle.
        session.events.collect(
            RewardSessionEventCollector(
                recordTraceEvent = { event ->
                    when (event) {
                        is AdEvent.Loaded -> slotTrace?.onLoaded(null)
                        is AdEvent.Shown -> slotTrace?.onContainerShown(event.adInfo.networkName)
                        is AdEvent.PlayStarted -> slotTrace?.onPlayStarted()
                        is AdEvent.LoadFailed -> slotTrace?.onSdkError(event.error.sdkCode())
                        is AdEvent.ShowFailed -> slotTrace?.onSdkError(event.error.sdkCode())
                        else -> Unit
                    }
                },
                rewardWatch = null,
                onTerminal = onTerminal,
                tracker = tracker,
                onAdContainerShown = onAdContainerShown,
                onLoaded = onAdLoaded,
                onAdShown = onAdShown,
                onSdkEvent = { event ->
                    if (event is AdEvent.Clicked) onAdClick()
                    onAdEvent(event)
                },
                terminalEventObserved = terminalEventObserved,
                adContainerShownNotified = adContainerShownNotified,
                correlationId = request.correlationId,
                adShownNotified = adShownNotified,
                playEndedObserved = playEndedObserved,
                rewardEarnedObserved = rewardEarnedObserved,
                clickedObserved = clickedObserved,
                placementId = config.placementId,
            ),
        )
    }
    LaunchedEffect(session) {
        loadSessionIfNeeded(session, config, tracker, onAdEvent, readyToShow, request)
        // Suspends until the session state is Ready; if it never is, readyToShow stays false and
        // no show is committed.
        session.state.first { it == AdSessionState.Ready }
        readyToShow.value = true
    }
    // Reruns whenever readyToShow changes, passing both states and preRollDelayMs to
    // handOffDelayedReady.
    LaunchedEffect(readyToShow.value) {
        handOffDelayedReady(preRollDelayMs, request, readyToShow, delayedReady)
    }
    // Recomputed on every recomposition from the debug force-timeout flag and delayedReady.
    val gateReady = forceTimeoutGateReady(preRollForceTimeout, delayedReady.value)
    // A change of gateReady cancels the running commit attempt and starts a new one with the new
    // value.
    LaunchedEffect(gateReady) {
        commitShowWhenReady(
            gateReady, showCommitted, session, request, triggerShowSignal, bridge, orientation, slotTrace,
            onShowCommitted, config, tracker, onAdEvent, committedOrientation,
        )
    }
    DisposableEffect(session) {
        // onDispose cannot suspend and this composition's effects are being cancelled, so
        // destruction is launched on the host scope and finishes after this config leaves
        // composition.
        onDispose { adRenderHostScope.launch { destroySessionAndLog(session, request) } }
    }
}
