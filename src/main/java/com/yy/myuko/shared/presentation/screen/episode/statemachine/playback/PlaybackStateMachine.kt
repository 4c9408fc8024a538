/*
 * Connects the episode screen's Active state to a child PlaybackStateMachine and supplies the pure
 * helpers that machine and its callers use. Each EpisodeAction goes through
 * toPlaybackActionUnlessHeld. It is then either dropped, rewritten for the pre-gate path, or
 * mapped to a PlaybackAction. Each child state that comes back is folded into EpisodeState.Active
 * by synchronizePlaybackState, which also bumps the attempt epoch and prunes cast requests. The
 * remaining functions build error states from RecoveryDecision.Fail, carry retry and resume
 * context between attempts, decide toasts and log lines, and merge a reusable playable into a
 * resolved source.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import co.touchlab.kermit.Logger
import com.freeletics.flowredux2.BaseBuilder
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkDiagnostics
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.stableKey
import com.yy.myuko.feature.videoplayer.player.SeekConfirmationResult
import com.yy.myuko.shared.domain.ad.AdSlotVipExemption
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.cache.usecase.OfflineCachedRoute
import com.yy.myuko.shared.domain.playback.DecodeCapability
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticContext
import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticFailure
import com.yy.myuko.shared.domain.playback.model.toPlayable
import com.yy.myuko.shared.domain.playback.model.QualityExchangeFallback
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.usecase.PlaybackDiagnosticSessionStore
import com.yy.myuko.shared.domain.playback.usecase.PreparedPlaySource
import com.yy.myuko.shared.domain.playback.usecase.ReportPlaybackProgressUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolveContinueWatchingUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolveInitialSelectionUseCase
import com.yy.myuko.shared.domain.playback.usecase.ResolvePlaySourceUseCase
import com.yy.myuko.shared.domain.playback.usecase.SwitchQualityUseCase
import com.yy.myuko.shared.presentation.ad.PreRollAdGate
import com.yy.myuko.shared.presentation.screen.episode.ContinueWatchingResolution
import com.yy.myuko.shared.presentation.screen.episode.ContinueWatchingSeekRequest
import com.yy.myuko.shared.presentation.screen.episode.CoordinatedPlaybackSeekRequest
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.carriedRetryContext
import com.yy.myuko.shared.presentation.screen.episode.isCurrentFor
import com.yy.myuko.shared.presentation.screen.episode.toIdleKeepingPlayerSettings
import com.yy.myuko.shared.presentation.screen.episode.PlaybackAutoReopen
import com.yy.myuko.shared.presentation.screen.episode.PlaybackLoginRequest
import com.yy.myuko.shared.presentation.screen.episode.PlaybackLoginRetry
import com.yy.myuko.shared.presentation.screen.episode.PlaybackQualitySelectionOutcome
import com.yy.myuko.shared.presentation.screen.episode.PlaybackQualitySwitchTimeoutStage
import com.yy.myuko.shared.presentation.screen.episode.PlaybackRetryContext
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.QualityChargeFact
import com.yy.myuko.shared.presentation.screen.episode.QualityRelayResult
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause
import com.yy.myuko.shared.presentation.screen.episode.StartupResumeHintPlan
import com.yy.myuko.shared.presentation.screen.episode.VideoDetailState
import com.yy.myuko.shared.presentation.screen.episode.component.isTooHeavy
import com.yy.myuko.shared.presentation.screen.episode.component.smoothAlternative
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import com.yy.myuko.shared.presentation.toast.ToastMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import org.koin.mp.KoinPlatform
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.features.AspectRatioMode

/**
 * The tag is the state machine's simple class name, with "logger" used if that name is null. Only
 * logPreloadCacheKept writes to this logger.
 */
private val preloadCacheLogger: Logger = logger(PlaybackStateMachine::class.simpleName ?: "logger")

/**
 * Decides the continue-watching step once a Preparing attempt reaches playback. The branches are
 * checked in order, so an explicit positive start position always wins over a history lookup.
 */
internal fun continueWatchingResolutionForPlaying(
    preparing: PlaybackState.Preparing,
    initialEpisodeName: String?,
    selection: EpisodeSelection,
    playable: Playable
): ContinueWatchingResolution = when {
    // An explicit start position seeks right away and clears history. For example, startWith =
    // 42000 with cause SwitchEpisode gives ReadyToSeek to 42000 with sameEpisode = false.
    // sameEpisode is true only when the cause is FirstPlay.
    preparing.startWith > 0L -> ContinueWatchingResolution.ReadyToSeek(
        ContinueWatchingSeekRequest(
            initialEpisodeName = initialEpisodeName,
            selection = selection,
            playable = playable,
            targetPositionMs = preparing.startWith,
            sameEpisode = preparing.cause == ResolveCause.FirstPlay,
            clearHistory = true
        )
    )

    // With no positive start position, a first play, an episode switch or a pending history lookup
    // still has to consult watch history. The lookup selection is passed through as is and may be
    // null.
    preparing.cause == ResolveCause.FirstPlay ||
        preparing.cause == ResolveCause.SwitchEpisode ||
        preparing.historyLookupSelection != null -> ContinueWatchingResolution.Resolving(
        lookupSelection = preparing.historyLookupSelection
    )

    // A retry that was flagged to look up history resolves it without a specific lookup selection.
    // Every other case needs no seek and completes at once.
    preparing.lookupHistoryOnRetry -> ContinueWatchingResolution.Resolving(lookupSelection = null)
    else -> ContinueWatchingResolution.Completed
}

/**
 * Reads the capability from the global Koin container only if one is started and has a binding.
 * Otherwise it falls back to unlimited, so callers work without dependency injection.
 */
internal fun decodeCapability(): DecodeCapability =
    KoinPlatform.getKoinOrNull()?.getOrNull<DecodeCapability>()
        ?: DecodeCapability.unlimited

/**
 * Asks smoothAlternative for a lighter option than the selected quality, using only the qualities
 * this Playing state offers and the current device capability.
 */
internal fun PlaybackState.Playing.decodeDowngradeQuality(): VideoQualityUi =
    smoothAlternative(
        selectedQuality.quality,
        qualityOptions.map { it.quality },
        decodeCapability()
    )

/**
 * Builds the key from both the number and the name. For example, episode 3 named "EP03" gives
 * "3|EP03", and the same number with a different name gives a different key.
 */
internal fun decodeRetryKey(selection: EpisodeSelection): String =
    "${selection.episodeNum}|${selection.episodeName}"

/**
 * Uses a three-step fallback: an exact match on name and number, then the name alone, then the
 * number alone, and -1 if nothing matches. For example, with [("A",1),("B",2)] and a query of
 * ("B",1), there is no exact match, the name match returns 1, and the number match is never
 * reached.
 */
fun List<EpisodeUiItem>.findEpisodeIndex(
    episodeName: String,
    episodeNum: Int
): Int = indexOfFirst { it.episodeName == episodeName && it.episodeNum == episodeNum }
    .takeIf { it >= 0 }
    ?: indexOfFirst { it.episodeName == episodeName }.takeIf { it >= 0 }
    ?: indexOfFirst { it.episodeNum == episodeNum }

/**
 * True when no start position was chosen and the attempt was a first play or an episode switch.
 * Those are the cases where the resume point should have come from history, so retry contexts
 * built here keep the history lookup armed.
 */
private fun historyNotYetResolved(cause: ResolveCause, startWith: Long): Boolean =
    startWith == 0L && (cause == ResolveCause.FirstPlay || cause == ResolveCause.SwitchEpisode)

/**
 * Counts as an automatic recovery refetch only when a pending attempt was caused by Retry and
 * carries a recovery checkpoint. A plain user retry without a checkpoint returns false, as do all
 * non-pending states.
 */
internal fun PlaybackState.isAutoRecoveryRefetch(): Boolean = when (this) {
    is PlaybackState.AccessPending ->
        cause == ResolveCause.Retry && sourceRecoveryCheckpointMs != null

    is PlaybackState.AdPending ->
        cause == ResolveCause.Retry && sourceRecoveryCheckpointMs != null

    is PlaybackState.Preparing ->
        cause == ResolveCause.Retry && sourceRecoveryCheckpointMs != null

    else -> false
}

/**
 * Both the name and the number must match. Unlike findEpisodeIndex, there is no fallback to either
 * field alone.
 */
fun isSameEpisodeIdentity(
    aName: String,
    aNumber: Int,
    bName: String,
    bNumber: Int
): Boolean = aName == bName && aNumber == bNumber

/**
 * Writes one info line in key=value form, so the reason, target key and kept entry can be searched
 * separately.
 */
internal fun logPreloadCacheKept(reason: String, targetKey: String, kept: String) {
    preloadCacheLogger.i {
        "event=preload_cache_keep reason=$reason to=$targetKey kept=$kept"
    }
}

/**
 * Emits Unit on every membership entitlement change and on each fresh login. drop(1) ignores the
 * first login state collected, so the value present at subscription does not trigger a
 * revalidation. Logged-out states are filtered out before the distinct check. Because of that, a
 * later LoggedIn with the same userId and sessionGeneration as the previous one does not emit.
 */
fun mergePlaybackAccessRevalidationEvents(
    membershipEntitlementChanges: Flow<Unit>,
    loginStates: Flow<LoginState>
): Flow<Unit> = merge(
    membershipEntitlementChanges,
    loginStates
        .drop(1)
        .filterIsInstance<LoginState.LoggedIn>()
        .distinctUntilChangedBy { it.userId to it.sessionGeneration }
        .map { Unit }
)

/**
 * Increments only on entering an attempt state (AccessPending, AdPending or Preparing) from a
 * non-attempt state. For example, Idle to AccessPending goes from 4 to 5. AccessPending to
 * Preparing stays at 5, and so does Preparing to Playing. Playing back to Preparing goes to 6.
 */
fun nextPlaybackAttemptEpoch(
    current: Long,
    previousState: PlaybackState,
    nextState: PlaybackState
): Long {
    // Moves between two attempt states belong to the same attempt, so both sides are classified
    // the same way.
    val previousAttempt = previousState is PlaybackState.AccessPending ||
        previousState is PlaybackState.AdPending ||
        previousState is PlaybackState.Preparing
    val nextAttempt = nextState is PlaybackState.AccessPending ||
        nextState is PlaybackState.AdPending ||
        nextState is PlaybackState.Preparing
    return if (nextAttempt && !previousAttempt) current + 1L else current
}

/**
 * Non-null only for the three pending attempt states. A null means "not pending", which is
 * different from a checkpoint of 0.
 */
internal fun PlaybackState.pendingRecoveryCheckpointMs(): Long? = when (this) {
    is PlaybackState.AccessPending -> sourceRecoveryCheckpointMs
    is PlaybackState.AdPending -> sourceRecoveryCheckpointMs
    is PlaybackState.Preparing -> sourceRecoveryCheckpointMs
    else -> null
}

/**
 * Like pendingRecoveryCheckpointMs: null for any non-pending state, so callers can tell "no
 * attempt" apart from a start position of 0.
 */
internal fun PlaybackState.pendingStartWith(): Long? = when (this) {
    is PlaybackState.AccessPending -> startWith
    is PlaybackState.AdPending -> startWith
    is PlaybackState.Preparing -> startWith
    else -> null
}

/**
 * Returns null when the player does not expose the network diagnostics feature.
 */
fun playbackTransferProbeOf(
    player: MediampPlayer,
    defaultNetworkFast: Boolean
): PlaybackTransferProbe? {
    val diagnostics = player.features[PlaybackNetworkDiagnostics] ?: return null
    // Reads the snapshot's current value once instead of collecting it, so the probe is a
    // point-in-time reading.
    val snapshot = diagnostics.snapshot.value
    // The player's own default-network verdict wins. The caller's defaultNetworkFast is used only
    // when the diagnostics return null.
    return PlaybackTransferProbe(
        snapshot.noDataDurationMs,
        snapshot.throughputBps,
        diagnostics.defaultNetworkFast() ?: defaultNetworkFast
    )
}

/**
 * Picks the toast in a fixed order. An explicit toast on the outcome comes first. Next is the
 * server message, mapped through ToastMessage.map, but only when keepServerMessage is set and the
 * message is not blank. Otherwise the generic failure toast naming the kept quality is used. For
 * example, keepServerMessage = false with any message gives the generic toast.
 */
fun qualitySwitchEmptyPlayableToast(
    outcome: PlaybackQualitySelectionOutcome.EmptyPlayable,
    keptQualityLabel: String
): String = outcome.toast
    ?: outcome.message
        .takeIf { outcome.keepServerMessage && it.isNotBlank() }
        ?.let(ToastMessage::map)
    ?: PlaybackStateMachine.qualitySwitchFailedToast(keptQualityLabel)

/**
 * Lists the errors whose server message should reach the user after a failed quality switch. These
 * are unauthorized generic errors, membership and availability errors, unavailable loads other
 * than InvalidRequest, and the Quality NoAvailable and VipRequired errors. All other errors return
 * false.
 */
fun PlaybackError.qualitySwitchKeepsServerMessage(): Boolean = when (this) {
    is PlaybackError.Generic -> error == GenericError.Network.Unauthorized
    is PlaybackError.MembershipRequired -> true
    is PlaybackError.Load.Unavailable -> kind != PlaybackError.Load.UnavailableKind.InvalidRequest
    is PlaybackError.Availability -> true
    else -> this == PlaybackError.Quality.NoAvailable || this is PlaybackError.Quality.VipRequired
}

/**
 * Returns a local toast text for resolve failures during a quality switch, or null when this
 * function offers no text for that error.
 */
fun PlaybackError.qualitySwitchResolveFailureToast(): String? = when (this) {
    is PlaybackError.Load.PlayersFailed -> {
        // The offline flag chooses between the network-unavailable message and the try-again-later
        // message.
        if (offline) "网络不可用，切换失败" else "切换失败，请稍后重试"
    }

    is PlaybackError.Generic -> when (error) {
        is GenericError.Network.NoConnection,
        GenericError.Network.DNS -> "网络不可用，切换失败"

        // Unauthorized gets no local text here. qualitySwitchKeepsServerMessage keeps the server
        // message for this error instead.
        GenericError.Network.Unauthorized -> null
        else -> "切换失败，请稍后重试"
    }

    else -> null
}

/**
 * Applies the explicit starting position only when it is positive and every identifier that was
 * supplied matches the selection. A null or empty identifier matches anything. For example, a
 * position of 90000 with player code "a" against a selection on player code "b" gives null. A
 * position of 0 gives null right away.
 */
fun resolveExplicitInitialResumePosition(
    selection: EpisodeSelection,
    initialPlayerCode: String?,
    initialEpisodeName: String?,
    initialEpisodeNum: Int?,
    initialPlayPositionMs: Long?
): Long? = initialPlayPositionMs?.takeIf { it > 0L }
    ?.takeIf {
        initialPlayerCode.isNullOrEmpty() ||
            initialPlayerCode == selection.playerCode
    }
    ?.takeIf {
        initialEpisodeName.isNullOrEmpty() ||
            initialEpisodeName == selection.episodeName
    }
    ?.takeIf { initialEpisodeNum == null || initialEpisodeNum == selection.episodeNum }

/**
 * The forcedOverCap flag chooses the action label and appends the no_lower_tier marker. Null
 * arguments appear as "null" through string templates.
 */
fun softDecodeRetryLogLine(
    episodeKey: String,
    line: String?,
    quality: String,
    kind: String,
    resumeAt: Long,
    bufferAheadMs: Long?,
    cap: Int?,
    forcedOverCap: Boolean,
    msg: String?
): String {
    val action = if (forcedOverCap) "forced_over_cap" else "soft_decode_in_cap"
    val noLowerTier = if (forcedOverCap) " no_lower_tier=true" else ""
    return "event=soft_decode_retry episode=$episodeKey line=$line quality=$quality kind=$kind " +
        "resumeAt=$resumeAt bufferAhead=$bufferAheadMs cap=$cap overCap=$forcedOverCap " +
        "action=$action$noLowerTier msg=$msg"
}

/**
 * Starts the playback child machine whenever the Active state is entered. Parameters with defaults
 * are mostly no-op callbacks or fixed switches. onGetRecoveryPosition falls back to
 * onGetCurrentPosition unless a separate source is given. Callers must supply the use cases, the
 * catalog getter, and the callbacks without defaults, such as onPlay, onResumePreloaded,
 * getLoadedPlayable, the resolved-source cache pair, onInvalidatePreloadCache, onSkipTo and the
 * two seek handlers.
 */
fun BaseBuilder<EpisodeState.Active, EpisodeState, EpisodeAction>.startPlaybackStateMachineForActive(
    resolveInitialSelectionUseCase: ResolveInitialSelectionUseCase,
    resolvePlaySourceUseCase: ResolvePlaySourceUseCase,
    switchQualityUseCase: SwitchQualityUseCase,
    reportPlaybackProgressUseCase: ReportPlaybackProgressUseCase,
    resolveContinueWatchingUseCase: ResolveContinueWatchingUseCase,
    playbackDiagnosticSessionStore: PlaybackDiagnosticSessionStore = PlaybackDiagnosticSessionStore(),
    getUiCatalog: (EpisodeState.Active) -> PlayCatalogUiModel,
    toaster: Toaster = Toaster,
    isPreloadEnabled: () -> Boolean = { true },
    autoQualityCapRank: () -> Int = { 1080 },
    autoQualityEnabled: () -> Boolean = { false },
    sameEpisodeReexchangeFree: () -> Boolean = { false },
    isDetailRemoteConfirmed: () -> Boolean = { false },
    decodeCapabilityFailures: DecodeCapabilityFailureMemory = DecodeCapabilityFailureMemory(),
    onStallPromptSwitchFailed: (String) -> Unit = {},
    onQualityStartResolved: (String) -> Unit = {},
    onPauseAllPlayersExcept: suspend (videoId: String, episodeNum: Int) -> Unit = { _, _ -> },
    onPausePlayer: suspend (videoId: String, episodeNum: Int) -> Unit = { _, _ -> },
    onStopPlayer: suspend (videoId: String, episodeNum: Int) -> Unit = { _, _ -> },
    probeDecodeFalseAlarm: suspend (videoId: String, episodeNum: Int) -> DecodeAlarmProbe? = { _, _ -> null },
    onPlaybackDiagnosticSessionRequired: (PlaybackDiagnosticContext) -> Unit = {},
    onPlaybackDiagnosticFailure: (String, PlaybackDiagnosticFailure) -> Unit = { _, _ -> },
    onPreRollGateActive: (Boolean) -> Unit = {},
    awaitIncentivePromptCleared: suspend () -> Unit = {},
    onApplyPlayerSettings: (Float, AspectRatioMode) -> Unit = { _, _ -> },
    onPlay: suspend (videoId: String, episodeNum: Int, playable: Playable) -> Long,
    onStartupPlan: (EpisodeSelection, StartupResumeHintPlan) -> Unit = { _, _ -> },
    softwareDecodeAvailable: () -> Boolean = { false },
    isSoftwareDecodeRetryEnabled: () -> Boolean = { true },
    isMidPlayLineSwitchEnabled: () -> Boolean = { true },
    softwareDecodeMaxHeight: () -> Int = { 1080 },
    softwareDecodeBufferAheadMs: () -> Long? = { null },
    isLowDeviceTier: () -> Boolean = { false },
    onForceSoftwareDecodeOnce: (String, Int) -> Unit = { _, _ -> },
    onSoftwareDecodeOverCapOnce: (String, Int) -> Unit = { _, _ -> },
    onHoldFrameForReopen: suspend (String, Int) -> Unit = { _, _ -> },
    onPrewarmSoftwareDecode: suspend (String, Int, Long) -> Unit = { _, _, _ -> },
    onHoldFrameForOfflineWait: suspend (String, Int) -> Unit = { _, _ -> },
    onStartupSpeedHoldOnce: (String, Int) -> Unit = { _, _ -> },
    lowThroughputReopenQuality: (
        EpisodeSelection,
        String?,
        Int,
        List<VideoQualityUi>
    ) -> VideoQualityUi? = { _, _, _, _ -> null },
    onSeamlessQualitySwitch: suspend (
        Playable,
        Long,
        Boolean,
        String,
        Playable
    ) -> Long? = { _, _, _, _, _ -> null },
    onQualityRelay: suspend (
        Playable,
        String,
        Playable
    ) -> QualityRelayResult = { _, _, _ ->
        QualityRelayResult.Fallback("not_wired")
    },
    onAbortQualityRelay: (Boolean) -> Unit = {},
    mapQualityResumePosition: suspend (
        current: Playable,
        target: Playable,
        currentMs: Long
    ) -> Long = { _, _, currentMs -> currentMs },
    awaitQualitySwitchFirstFrame: suspend (Long) -> Boolean = { true },
    playbackTransferProbe: () -> PlaybackTransferProbe? = { null },
    onQualitySwitchTimeout: (
        targetCode: String,
        selectionKey: String,
        epoch: Long,
        stage: PlaybackQualitySwitchTimeoutStage
    ) -> Unit = { _, _, _, _ -> },
    onQualityCharged: (QualityChargeFact) -> Unit = {},
    onQualityExchangeFallback: (QualityExchangeFallback) -> Unit = {},
    onResumePreloaded: suspend (videoId: String, episodeNum: Int) -> Long,
    getLoadedPlayable: (videoId: String, episodeNum: Int) -> Playable?,
    awaitInFlightPreload: suspend (videoId: String, episodeNum: Int) -> Playable? = { _, _ -> null },
    awaitAdjacentResolve: suspend (videoId: String, episodeNum: Int) -> Boolean = { _, _ -> false },
    isFullScreenAdOnScreen: () -> Boolean = { false },
    getCachedResolvedSource: (videoId: String, episodeNum: Int) -> ResolvedPlaySource?,
    getPrefetchedQualities: (videoId: String, episodeNum: Int) -> PreparedPlaySource.Remote? = { _, _ -> null },
    getQualitiesOnlyPrefetch: (EpisodeSelection) -> PreparedPlaySource.Remote? = { null },
    cacheResolvedSource: (videoId: String, episodeNum: Int, source: ResolvedPlaySource) -> Unit,
    onInvalidatePreloadCache: () -> Unit,
    onInvalidatePreloadForQuality: (VideoQualityUi, EpisodeSelection, String) -> Unit = { _, _, _ -> },
    isPreloadedPlayerErrored: (videoId: String, episodeNum: Int) -> Boolean = { _, _ -> false },
    onDiscardStalePreloaded: (videoId: String, episodeNum: Int) -> Unit = { _, _ -> },
    warmPrefetchedPreload: (videoId: String, episodeNum: Int, playable: Playable) -> Boolean = { _, _, _ -> false },
    onPrefetchWarmSettled: suspend (videoId: String, episodeNum: Int, ready: Boolean) -> Unit = { _, _, _ -> },
    onSkipTo: (Long) -> Unit,
    onContinueWatchingSeek: suspend (ContinueWatchingSeekRequest) -> SeekConfirmationResult,
    shouldSeekPastIntroFromStart: suspend (EpisodeSelection) -> Boolean = { false },
    onCoordinatedPlaybackSeek: suspend (CoordinatedPlaybackSeekRequest) -> SeekConfirmationResult,
    isCoordinatedPlaybackSessionCurrent: (CoordinatedPlaybackSeekRequest) -> Boolean = { true },
    onGetCurrentPosition: suspend () -> Long,
    onGetRecoveryPosition: suspend () -> Long = onGetCurrentPosition,
    isPlayerPaused: suspend () -> Boolean = { false },
    playbackAccessRevalidationEvents: Flow<Unit> = emptyFlow(),
    onVipRequired: (quality: VideoQualityUi) -> Unit = {},
    onLoginRequired: (PlaybackLoginRetry) -> Unit = {},
    onLoginRetryFinished: (PlaybackLoginRequest) -> Unit = {},
    onFullPlaybackFinished: () -> Unit = {},
    onReplayFinished: suspend (videoId: String, doneEpisodeNum: Int) -> Boolean = { _, _ -> true },
    requestNextSeason: () -> String? = { null },
    onCatalogEndReached: () -> Unit = {},
    isLoginRetryCurrent: (PlaybackLoginRequest) -> Boolean = { false },
    isEpisodeSwitchHeld: (EpisodeAction) -> Boolean = { false },
    isIdleEpisodeSwitchBeforeGate: (EpisodeAction) -> Boolean = { false },
    gate: PreRollAdGate? = null,
    exemption: AdSlotVipExemption? = null,
    isCodecLineSwitched: () -> Boolean = { false },
    slowStartStepLedger: SlowStartStepLedger = SlowStartStepLedger(),
    stallExhaustReopenLedger: StallExhaustReopenBook = StallExhaustReopenBook(),
    nextLineCode: () -> String? = { null },
    isNetworkOnline: suspend () -> Boolean = { true },
    isAppForeground: () -> Boolean = { true },
    onLineBroken: (LineBrokenReport) -> Unit = {},
    isResolveLineRecoveryEnabled: () -> Boolean = { true },
    resolveOfflineCachedPlayer: suspend (String, Int) -> OfflineCachedRoute? = { _, _ -> null },
    onSwitchToOfflineCachedPlayer: (OfflineCachedRoute) -> Unit = {},
    port: QualitiesPrefetchPort? = null,
    preRollWarmPort: PreRollWarmPort? = null,
    adGatePassedLedger: AdGatePassedLedger = AdGatePassedLedger(),
    autoSwitchAdWatchdogBackoff: AutoSwitchAdWatchdogBackoff = AutoSwitchAdWatchdogBackoff(),
    resolveTerminalRetryQuota: ResolveTerminalRetryQuota<EpisodeSelection> = ResolveTerminalRetryQuota(),
    initialEpisodeName: String? = null,
    initialPlayPositionMs: Long? = null
) {
    // Takes three lambdas. The first builds the child from the Active snapshot at entry. The
    // second maps each EpisodeAction, and a null result means the child never sees it. The third
    // folds each emitted child state back into the parent.
    onEnterStartStateMachine(
        {
            // Title and cover come only from a successful detail load and are empty strings
            // otherwise. An explicitly passed initial episode name or play position overrides the
            // snapshot's value. The snapshot's initial quality code is wrapped into a
            // VideoQualityUi holding only that code.
            PlaybackStateMachine(
                videoId = snapshot.videoId,
                title = snapshot.videoDetail.let { detail ->
                    (detail as? VideoDetailState.Success)?.detail?.title.orEmpty()
                },
                coverUrl = snapshot.videoDetail.let { detail ->
                    (detail as? VideoDetailState.Success)?.detail?.coverUrl
                }.orEmpty(),
                uiCatalog = getUiCatalog(snapshot),
                resolveInitialSelectionUseCase = resolveInitialSelectionUseCase,
                resolvePlaySourceUseCase = resolvePlaySourceUseCase,
                switchQualityUseCase = switchQualityUseCase,
                reportPlaybackProgressUseCase = reportPlaybackProgressUseCase,
                resolveContinueWatchingUseCase = resolveContinueWatchingUseCase,
                playbackDiagnosticSessionStore = playbackDiagnosticSessionStore,
                onPlaybackDiagnosticFailure = onPlaybackDiagnosticFailure,
                toaster = toaster,
                isPreloadEnabled = isPreloadEnabled,
                autoQualityCapRank = autoQualityCapRank,
                autoQualityEnabled = autoQualityEnabled,
                sameEpisodeReexchangeFree = sameEpisodeReexchangeFree,
                isDetailRemoteConfirmed = isDetailRemoteConfirmed,
                decodeCapabilityFailures = decodeCapabilityFailures,
                onStallPromptSwitchFailed = onStallPromptSwitchFailed,
                onQualityStartResolved = onQualityStartResolved,
                onPauseAllPlayersExcept = onPauseAllPlayersExcept,
                onPausePlayer = onPausePlayer,
                onStopPlayer = onStopPlayer,
                probeDecodeFalseAlarm = probeDecodeFalseAlarm,
                onPlaybackDiagnosticSessionRequired = onPlaybackDiagnosticSessionRequired,
                onPreRollGateActive = onPreRollGateActive,
                awaitIncentivePromptCleared = awaitIncentivePromptCleared,
                onApplyPlayerSettings = onApplyPlayerSettings,
                onPlay = onPlay,
                softwareDecodeAvailable = softwareDecodeAvailable,
                isSoftwareDecodeRetryEnabled = isSoftwareDecodeRetryEnabled,
                softwareDecodeMaxHeight = softwareDecodeMaxHeight,
                isLowDeviceTier = isLowDeviceTier,
                softwareDecodeBufferAheadMs = softwareDecodeBufferAheadMs,
                isMidPlayLineSwitchEnabled = isMidPlayLineSwitchEnabled,
                onForceSoftwareDecodeOnce = onForceSoftwareDecodeOnce,
                onSoftwareDecodeOverCapOnce = onSoftwareDecodeOverCapOnce,
                onHoldFrameForReopen = onHoldFrameForReopen,
                onPrewarmSoftwareDecode = onPrewarmSoftwareDecode,
                onHoldFrameForOfflineWait = onHoldFrameForOfflineWait,
                onStartupSpeedHoldOnce = onStartupSpeedHoldOnce,
                lowThroughputReopenQuality = lowThroughputReopenQuality,
                onStartupPlan = onStartupPlan,
                onSeamlessQualitySwitch = onSeamlessQualitySwitch,
                onQualityRelay = onQualityRelay,
                onAbortQualityRelay = onAbortQualityRelay,
                mapQualityResumePosition = mapQualityResumePosition,
                awaitQualitySwitchFirstFrame = awaitQualitySwitchFirstFrame,
                playbackTransferProbe = playbackTransferProbe,
                onQualitySwitchTimeout = onQualitySwitchTimeout,
                onQualityCharged = onQualityCharged,
                onQualityExchangeFallback = onQualityExchangeFallback,
                onResumePreloaded = onResumePreloaded,
                getLoadedPlayable = getLoadedPlayable,
                awaitInFlightPreload = awaitInFlightPreload,
                awaitAdjacentResolve = awaitAdjacentResolve,
                isFullScreenAdOnScreen = isFullScreenAdOnScreen,
                getCachedResolvedSource = getCachedResolvedSource,
                getPrefetchedQualities = getPrefetchedQualities,
                getQualitiesOnlyPrefetch = getQualitiesOnlyPrefetch,
                cacheResolvedSource = cacheResolvedSource,
                onInvalidatePreloadCache = onInvalidatePreloadCache,
                onInvalidatePreloadForQuality = onInvalidatePreloadForQuality,
                isPreloadedPlayerErrored = isPreloadedPlayerErrored,
                onDiscardStalePreloaded = onDiscardStalePreloaded,
                warmPrefetchedPreload = warmPrefetchedPreload,
                onPrefetchWarmSettled = onPrefetchWarmSettled,
                onSkipTo = onSkipTo,
                onContinueWatchingSeek = onContinueWatchingSeek,
                shouldSeekPastIntroFromStart = shouldSeekPastIntroFromStart,
                onCoordinatedPlaybackSeek = onCoordinatedPlaybackSeek,
                isCoordinatedPlaybackSessionCurrent = isCoordinatedPlaybackSessionCurrent,
                onGetCurrentPosition = onGetCurrentPosition,
                onGetRecoveryPosition = onGetRecoveryPosition,
                isPlayerPaused = isPlayerPaused,
                onVipRequired = onVipRequired,
                onLoginRequired = onLoginRequired,
                onLoginRetryFinished = onLoginRetryFinished,
                onFullPlaybackFinished = onFullPlaybackFinished,
                onReplayFinished = onReplayFinished,
                requestNextSeason = requestNextSeason,
                onCatalogEndReached = onCatalogEndReached,
                playback = snapshot.playback,
                initialEpisodeNum = snapshot.initialEpisodeNum,
                initialEpisodeName = initialEpisodeName
                    ?: snapshot.initialEpisodeName,
                initialPlayerCode = snapshot.initialPlayerCode,
                initialPlayPositionMs = initialPlayPositionMs
                    ?: snapshot.initialPlayPositionMs,
                initialQuality = snapshot.initialQuality
                    ?.let { code -> VideoQualityUi(code = code) },
                playbackAccessRevalidationEvents = playbackAccessRevalidationEvents,
                gate = gate,
                exemption = exemption,
                isCodecLineSwitched = isCodecLineSwitched,
                slowStartStepLedger = slowStartStepLedger,
                stallExhaustReopenLedger = stallExhaustReopenLedger,
                nextLineCode = nextLineCode,
                resolveOfflineCachedPlayer = resolveOfflineCachedPlayer,
                onSwitchToOfflineCachedPlayer = onSwitchToOfflineCachedPlayer,
                isNetworkOnline = isNetworkOnline,
                isAppForeground = isAppForeground,
                onLineBroken = onLineBroken,
                isResolveLineRecoveryEnabled = isResolveLineRecoveryEnabled,
                port = port,
                preRollWarmPort = preRollWarmPort,
                adGatePassedLedger = adGatePassedLedger,
                autoSwitchAdWatchdogBackoff = autoSwitchAdWatchdogBackoff,
                resolveTerminalRetryQuota = resolveTerminalRetryQuota
            )
        },
        { action ->
            action.toPlaybackActionUnlessHeld(
                isLoginRetryCurrent = isLoginRetryCurrent,
                isEpisodeSwitchHeld = isEpisodeSwitchHeld,
                isIdleEpisodeSwitchBeforeGate = isIdleEpisodeSwitchBeforeGate
            )
        }
    ) { childState ->
        synchronizePlaybackState(childState)
    }
}

/**
 * Builds the Source failure used when playback stops for browsing, with a fixed user message
 * saying the title cannot be played right now.
 */
fun stopForBrowseError(): RecoveryDecision.Fail.Source =
    RecoveryDecision.Fail.Source(
        "这部剧暂时无法播放，正在加急修复中，请稍后再试",
        true
    )

/**
 * Captures what a retry after a failed switch should reuse. Negative start positions are clamped
 * to 0.
 */
fun PlaybackState.switchFailureRetryContext(
    allowServerPlaylist: Boolean
): PlaybackRetryContext = when (this) {
    is PlaybackState.Preparing -> PlaybackRetryContext(
        targetQuality = currentQuality,
        startWith = startWith.coerceAtLeast(0L),
        playbackSpeed = playbackSpeed,
        aspectRatioMode = aspectRatioMode,
        forceResolve = forceResolve,
        skipLocal = skipLocal,
        allowServerPlaylist = allowServerPlaylist,
        lookupHistoryOnRetry = lookupHistoryOnRetry || historyNotYetResolved(
            cause = cause,
            startWith = startWith
        )
    )

    is PlaybackState.AccessPending -> PlaybackRetryContext(
        targetQuality = targetQuality,
        startWith = startWith.coerceAtLeast(0L),
        playbackSpeed = playbackSpeed,
        aspectRatioMode = aspectRatioMode,
        forceResolve = forceResolve,
        skipLocal = skipLocal,
        allowServerPlaylist = allowServerPlaylist,
        lookupHistoryOnRetry = lookupHistoryOnRetry || historyNotYetResolved(
            cause = cause,
            startWith = startWith
        )
    )

    else -> carriedRetryContext()
        .copy(allowServerPlaylist = allowServerPlaylist)
}

/**
 * Always reports the new quality label. The performance warning is added only when the switch was
 * gated and the quality is too heavy for the given capability.
 */
fun switchedAfterUnlockToasts(
    newQuality: VideoQualityUi,
    gated: Boolean,
    capability: DecodeCapability
): List<String> = buildList {
    add("清晰度已切换至${newQuality.label}")
    if (gated && isTooHeavy(capability, newQuality)) {
        add("该画质对设备性能要求较高，播放时可能出现卡顿或缓冲")
    }
}

/**
 * Mirrors the child playback state into the active episode state and keeps only the cast
 * requests that still match the updated state.
 */
fun ChangeableState<EpisodeState.Active>.synchronizePlaybackState(
    childState: PlaybackState
): ChangedState<EpisodeState> = mutate {
    // The epoch is computed against this.playback, the previous child state, before it is
    // replaced. pendingPlayRequest stays set only while the child is still Idle.
    val active = copy(
        playback = childState,
        pendingPlayRequest = pendingPlayRequest && childState is PlaybackState.Idle,
        playbackAttemptEpoch = nextPlaybackAttemptEpoch(
            current = playbackAttemptEpoch,
            previousState = playback,
            nextState = childState
        )
    )
    // Uses a second copy so isCurrentFor checks the cast requests against the updated playback and
    // epoch. Filtering against the old state would keep requests that no longer match.
    active.copy(
        pendingCastRequest = pendingCastRequest?.takeIf { it.isCurrentFor(active) },
        castRequest = castRequest?.takeIf { it.isCurrentFor(active) }
    )
}

/**
 * Returns null when newQualityIndex falls outside qualityOptions.
 */
internal fun PlaybackQualitySelectionOutcome.Success.targetQualityCode(): String? =
    qualityOptions.getOrNull(newQualityIndex)?.quality?.code

/**
 * Maps a failure to an error state for the selection. Playback and Source errors keep the whole
 * retry context. VipRequired and AdRequired copy only the fields they need to restart. Unavailable
 * keeps just speed and aspect ratio, since it carries nothing to retry with.
 */
internal fun toErrorState(
    fail: RecoveryDecision.Fail,
    selection: EpisodeSelection,
    context: PlaybackRetryContext
): PlaybackState.Error = when (fail) {
    is RecoveryDecision.Fail.Playback -> PlaybackState.Error.Playback(
        selection = selection,
        message = fail.message,
        retryContext = context
    )

    is RecoveryDecision.Fail.VipRequired -> PlaybackState.Error.VipRequired(
        selection = selection,
        message = fail.message,
        membershipRequirement = fail.requirement,
        targetQuality = context.targetQuality,
        startWith = context.startWith,
        playbackSpeed = context.playbackSpeed,
        aspectRatioMode = context.aspectRatioMode,
        skipLocal = context.skipLocal
    )

    is RecoveryDecision.Fail.Unavailable -> PlaybackState.Error.Unavailable(
        selection = selection,
        message = fail.message,
        playbackSpeed = context.playbackSpeed,
        aspectRatioMode = context.aspectRatioMode
    )

    is RecoveryDecision.Fail.AdRequired -> PlaybackState.Error.AdRequired(
        selection = selection,
        message = fail.message,
        targetQuality = context.targetQuality,
        startWith = context.startWith,
        playbackSpeed = context.playbackSpeed,
        aspectRatioMode = context.aspectRatioMode,
        skipLocal = context.skipLocal
    )

    is RecoveryDecision.Fail.Source,
    is RecoveryDecision.Fail.DecodeUnsupported -> {
        // DecodeUnsupported also becomes a Source error. Only a real Source failure carries the
        // lineBroken and offline flags, so for DecodeUnsupported both are false.
        val source = fail as? RecoveryDecision.Fail.Source
        PlaybackState.Error.Source(
            selection = selection,
            message = fail.message,
            retryContext = context,
            lineBroken = source?.lineBroken ?: false,
            offline = source?.offline ?: false
        )
    }
}

/**
 * Translates screen actions into playback machine actions and returns null for any action the
 * child does not handle. A login retry is forwarded only while isLoginRetryCurrent accepts its
 * request, so outdated retries are dropped.
 */
fun EpisodeAction.toPlaybackActionOrNull(
    isLoginRetryCurrent: (PlaybackLoginRequest) -> Boolean
): PlaybackAction? = when (this) {
    is EpisodeAction.StartPlayback -> PlaybackAction.StartPlayback
    is EpisodeAction.AutoRetryStartPlayback -> PlaybackAction.AutoRetryStartPlayback
    is EpisodeAction.WatchAdToContinue -> PlaybackAction.WatchAdToContinue
    is EpisodeAction.ReplayTrial -> PlaybackAction.ReplayTrial
    is EpisodeAction.BrowseRecommendations -> PlaybackAction.StopForBrowse
    is EpisodeAction.InternalLineSwitchFallbackFailed ->
        PlaybackAction.LineSwitchFallbackFailed(
            message = message,
            resumePositionMs = resumePositionMs
        )

    is EpisodeAction.InternalPlaybackLoginRetryRequested -> request
        .takeIf(isLoginRetryCurrent)
        ?.let { current ->
            when (val retry = current.retry) {
                // Both start-type retries become RetryStartPlayback carrying the request. A
                // quality retry replays the requested quality with its original keepPreference.
                PlaybackLoginRetry.StartPlayback,
                PlaybackLoginRetry.TrialPlayback -> PlaybackAction.RetryStartPlayback(
                    request = current
                )

                is PlaybackLoginRetry.SelectQuality -> PlaybackAction.SelectQuality(
                    quality = retry.quality,
                    loginRetryRequest = current,
                    keepPreference = retry.keepPreference
                )
            }
        }

    is EpisodeAction.SelectEpisode -> PlaybackAction.SelectEpisode(
        episodeName = episodeName,
        episodeNumber = episodeNum
    )
    is EpisodeAction.NextEpisode -> PlaybackAction.NextEpisode
    is EpisodeAction.NextEpisodeAfterFinish ->
        PlaybackAction.NextEpisodeAfterFinish(
            finishedEpisodeName = finishedEpisodeName,
            finishedEpisodeNum = finishedEpisodeNum,
            stayAtEnd = stayAtEnd
        )
    is EpisodeAction.PreviousEpisode -> PlaybackAction.PreviousEpisode
    is EpisodeAction.SelectQuality ->
        PlaybackAction.SelectQuality(quality = quality, keepPreference = keepPreference)
    is EpisodeAction.SelectAutoQuality -> PlaybackAction.SelectAutoQuality
    is EpisodeAction.InternalPlaybackFinished -> PlaybackAction.PlaybackFinished
    is EpisodeAction.InternalPlaybackLeftFinished -> PlaybackAction.PlaybackLeftFinished
    is EpisodeAction.ReportPlaybackProgress ->
        PlaybackAction.ReportProgress(
            episodeKey = episodeKey,
            positionMs = positionMs,
            durationMs = durationMs,
            force = force,
            cloudFlush = cloudFlush
        )
    is EpisodeAction.SeekTo ->
        PlaybackAction.SeekTo(
            positionMs = positionMs,
            origin = origin,
            onFinished = onFinished
        )
    is EpisodeAction.SubmitCoordinatedSeek ->
        PlaybackAction.SubmitCoordinatedSeek(request = request)
    is EpisodeAction.SetPlaybackSpeed -> PlaybackAction.SetPlaybackSpeed(speed = speed)
    is EpisodeAction.InternalPlaybackSpeedClamped ->
        PlaybackAction.SyncPlaybackSpeed(
            speed = applied
        )
    is EpisodeAction.InternalAutoQualitySwitch ->
        PlaybackAction.SelectQuality(quality = quality, source = source)
    is EpisodeAction.SetAspectRatioMode -> PlaybackAction.SetAspectRatioMode(mode = mode)
    is EpisodeAction.InternalFallbackToRemote ->
        PlaybackAction.FallbackToRemote(
            selection = selection,
            resumePositionMs = resumePositionMs
        )
    is EpisodeAction.InternalPlaybackSourceRejected ->
        PlaybackAction.SourceRejected(
            httpStatusCode = httpStatusCode,
            resumePositionMs = resumePositionMs,
            rejectedResourceKey = rejectedResourceKey
        )
    is EpisodeAction.ReportPlaybackError ->
        PlaybackAction.ReportPlaybackError(
            message = message,
            kind = kind,
            resumePositionMs = resumePositionMs,
            decoderReclaimDelayMs = decoderReclaimDelayMs,
            httpStatusCode = httpStatusCode,
            decodeCapabilityExceeded = decodeCapabilityExceeded,
            networkHold = networkHold,
            startupTimeoutBeforeFirstFrame = startupTimeoutBeforeFirstFrame,
            slowBlockRepeat = slowBlockRepeat,
            renderedBeforeFailure = renderedBeforeFailure,
            failedQualityLabel = failedQualityLabel,
            decoderSideFailure = decoderSideFailure,
            mediaLibMissing = mediaLibMissing,
            tailLost = tailLost,
            sourceFailing = sourceFailing,
            bufferTimeoutAfterFirstFrame = bufferTimeoutAfterFirstFrame,
            mediaDurationMs = mediaDurationMs,
            manifestInvalid = manifestInvalid,
            stallRecoveryExhausted = stallRecoveryExhausted
        )
    is EpisodeAction.ReportFirstFrameRendered ->
        PlaybackAction.ReportFirstFrameRendered(qualityCode = qualityCode)
    is EpisodeAction.AutoReopenPlayback ->
        PlaybackAction.AutoReopenPlayback(leg = leg, source = source, attempt = attempt)
    is EpisodeAction.ResumeOffscreenReclaimed ->
        PlaybackAction.ResumeOffscreenReclaimed(
            selection = selection,
            positionMs = positionMs,
            resumePaused = resumePaused
        )
    is EpisodeAction.AutoReopenScheduled ->
        PlaybackAction.AutoReopenScheduled(attempt = attempt, total = total)

    else -> null
}

/**
 * Filters actions before mapping them. The checks run in a fixed order.
 */
fun EpisodeAction.toPlaybackActionUnlessHeld(
    isLoginRetryCurrent: (PlaybackLoginRequest) -> Boolean,
    isEpisodeSwitchHeld: (EpisodeAction) -> Boolean,
    isIdleEpisodeSwitchBeforeGate: (EpisodeAction) -> Boolean
): PlaybackAction? = when {
    // A held episode switch blocks the action before any mapping, so it is not turned into any
    // playback action.
    isEpisodeSwitchHeld(this) -> null
    // A SelectEpisode that arrives while idle and before the gate takes its own path instead of
    // the normal SelectEpisode mapping.
    this is EpisodeAction.SelectEpisode && isIdleEpisodeSwitchBeforeGate(this) ->
        PlaybackAction.SelectEpisodeBeforeGate(episodeName = episodeName, episodeNumber = episodeNum)
    else -> this.toPlaybackActionOrNull(isLoginRetryCurrent)
}

/**
 * Turns an ad-required error into a new access attempt that will show the ad. autoStartAd lets the
 * caller start the ad without a further prompt.
 */
fun PlaybackState.Error.AdRequired.toWatchAdAccessPending(
    autoStartAd: Boolean = false
): PlaybackState {
    // With no selection there is nothing to retry, so the state goes to Idle and keeps the player
    // settings.
    val selection = selection ?: return toIdleKeepingPlayerSettings(null)
    // The source is always resolved again and history is not looked up again. The start position,
    // checkpoint and cause are carried over so the attempt resumes where the failed one stopped.
    return PlaybackState.AccessPending(
        selection = selection,
        targetQuality = targetQuality,
        startWith = startWith,
        playbackSpeed = playbackSpeed,
        aspectRatioMode = aspectRatioMode,
        forceResolve = true,
        skipLocal = skipLocal,
        lookupHistoryOnRetry = false,
        sourceRecoveryCheckpointMs = sourceRecoveryCheckpointMs,
        cause = cause,
        autoStartAd = autoStartAd
    )
}

/**
 * Marks an error for automatic reopening or re-exchange. Only Playback and Source errors hold
 * these flags. Other error kinds come back unchanged.
 */
internal fun PlaybackState.Error.withAutoReopen(
    reopen: PlaybackAutoReopen?,
    timeoutOrStall: Boolean = false,
    serverExchange: Boolean = false,
    programCheckpoint: Boolean = false
): PlaybackState.Error {
    // Returns the error unchanged when there is no reopen plan and no timeout or stall. For
    // example, reopen = null with timeoutOrStall = true still goes on and gives autoReopen = null
    // with autoReexchange = true.
    if (reopen == null && !timeoutOrStall) return this
    return when (this) {
        is PlaybackState.Error.Playback -> copy(
            autoReopen = reopen,
            autoReexchange = timeoutOrStall,
            serverExchange = serverExchange,
            programCheckpoint = programCheckpoint
        )

        is PlaybackState.Error.Source -> copy(
            autoReopen = reopen,
            autoReexchange = timeoutOrStall,
            serverExchange = serverExchange,
            programCheckpoint = programCheckpoint
        )

        else -> this
    }
}

/**
 * Records the position found in history on a retryable error, so the next retry can resume there.
 */
internal fun withHistoryResumePosition(
    error: PlaybackState.Error,
    selection: EpisodeSelection,
    positionMs: Long
): PlaybackState.Error {
    // The position is applied only to an error for the same selection.
    if (error.selection == selection) {
        val retryable = error as? PlaybackState.Error.Retryable
        if (retryable != null) {
            val retryContext = retryable.retryContext
            // Fills the value only once, and only when the retry still wants a history lookup and
            // has no explicit start. For example, lookupHistoryOnRetry = true, startWith = 0 and
            // no stored value, given 120000, stores 120000. A later call leaves it unchanged.
            if (retryContext.lookupHistoryOnRetry &&
                retryContext.startWith == 0L &&
                retryContext.historyResumePositionMs == null
            ) {
                val updatedRetryContext = retryContext.copy(
                    historyResumePositionMs = positionMs
                )
                // Retryable is matched by exactly these two kinds, each of which copies in the
                // updated retry context.
                return when (retryable) {
                    is PlaybackState.Error.Source -> retryable.copy(retryContext = updatedRetryContext)
                    is PlaybackState.Error.Playback -> retryable.copy(retryContext = updatedRetryContext)
                }
            }
        }
    }
    // Any mismatch returns the original error unchanged.
    return error
}

/**
 * Applies a quality picked while waiting offline.
 */
fun PlaybackState.Error.Source.withOfflineWaitQualityPick(
    qualityIndex: Int
): PlaybackState.Error.Source {
    // An index outside qualityOptions leaves the error unchanged.
    val q = qualityOptions.getOrNull(qualityIndex)?.quality ?: return this
    // Targets the picked quality and forces a fresh resolve. Any scheduled auto reopen is
    // cancelled, and autoReexchange is set if one was scheduled. For example, a pending autoReopen
    // with autoReexchange = false becomes autoReopen = null with autoReexchange = true.
    return copy(
        retryContext = retryContext.copy(
            targetQuality = q,
            forceResolve = true
        ),
        retryQualityIndex = qualityIndex,
        autoReopen = null,
        autoReexchange = autoReexchange || autoReopen != null
    )
}

/**
 * Moves both the start position and the checkpoint to the new recovery target, so the refetched
 * attempt seeks there. This happens only for automatic recovery refetches. Every other state and
 * every user-started attempt is returned unchanged.
 */
internal fun PlaybackState.withRecoverySeekTarget(
    recoverySeekMs: Long
): PlaybackState = when (this) {
    is PlaybackState.AccessPending -> if (isAutoRecoveryRefetch()) {
        copy(startWith = recoverySeekMs, sourceRecoveryCheckpointMs = recoverySeekMs)
    } else {
        this
    }

    is PlaybackState.AdPending -> if (isAutoRecoveryRefetch()) {
        copy(startWith = recoverySeekMs, sourceRecoveryCheckpointMs = recoverySeekMs)
    } else {
        this
    }

    is PlaybackState.Preparing -> if (isAutoRecoveryRefetch()) {
        copy(startWith = recoverySeekMs, sourceRecoveryCheckpointMs = recoverySeekMs)
    } else {
        this
    }

    else -> this
}

/**
 * Tries to keep the current resolved source and swap in a new playable. It returns null whenever
 * reuse could mix data from different streams.
 */
internal fun withReusablePlayableFrom(
    current: ResolvedPlaySource,
    replayed: ResolvedPlaySource,
    playable: Playable
): ResolvedPlaySource? {
    // Both selected options must exist, and must share the same quality code and trial flag.
    val currentOption = current.qualityOptions.getOrNull(current.selectedQualityIndex) ?: return null
    val replayedOption = replayed.qualityOptions.getOrNull(replayed.selectedQualityIndex) ?: return null
    if (!currentOption.quality.sameCodeAs(replayedOption.quality)) return null
    if (currentOption.isTrial != replayedOption.isTrial) return null
    val currentPlayable = current.currentPlayable
    // A remote playable cannot replace a local one, and a local playable cannot replace a remote
    // one.
    val currentIsRemote = currentPlayable is Playable.Remote
    val targetIsRemote = playable is Playable.Remote
    if (currentIsRemote != targetIsRemote) return null
    // Looks for an option in the replayed source that already plays this exact stream. Only
    // options with a URL or a local source are considered.
    val matchIndex = replayed.qualityOptions.indexOfFirst { option ->
        (option.playUrl.isNotBlank() || option.localSource != null) &&
            option.toPlayable().stableKey == playable.stableKey
    }
    // A match on a non-selected option means the playable belongs to another quality, so reuse is
    // refused. No match at all (-1) is still allowed.
    if (matchIndex >= 0 && matchIndex != replayed.selectedQualityIndex) return null
    // A local playable can only be reused when it is the very same source.
    if (!currentIsRemote && currentPlayable.stableKey != playable.stableKey) return null
    // A change in parse mode is accepted only when the playable is the very same stream.
    if (currentOption.parseMode != replayedOption.parseMode &&
        currentPlayable.stableKey != playable.stableKey
    ) {
        return null
    }

    // For a remote playable, the URL and headers come from the playable itself and the local
    // fields are cleared. The expiry and exchange times are kept only when the replayed option is
    // the same stream. Otherwise they would describe a different URL, so they become null.
    val mergedOption = if (playable is Playable.Remote) {
        currentOption.copy(
            playUrl = playable.url,
            headers = playable.headers,
            localSource = null,
            localPartId = null,
            urlExpiresAtEpochMs = replayedOption.urlExpiresAtEpochMs.takeIf {
                replayedOption.toPlayable().stableKey == playable.stableKey
            },
            parseMode = replayedOption.parseMode,
            isTrial = replayedOption.isTrial,
            exchangedAtEpochMs = replayedOption.exchangedAtEpochMs.takeIf {
                replayedOption.toPlayable().stableKey == playable.stableKey
            }
        )
    } else {
        // For a local playable, every source field is copied from the replayed option, since the
        // same-source check above has passed.
        currentOption.copy(
            playUrl = replayedOption.playUrl,
            headers = replayedOption.headers,
            localSource = replayedOption.localSource,
            localPartId = replayedOption.localPartId,
            urlExpiresAtEpochMs = replayedOption.urlExpiresAtEpochMs,
            parseMode = replayedOption.parseMode,
            isTrial = replayedOption.isTrial,
            exchangedAtEpochMs = replayedOption.exchangedAtEpochMs
        )
    }
    // toMutableList builds a new list, so the current source's list is not changed. Only the
    // selected index is replaced, and the other options stay as they were.
    return current.copy(
        qualityOptions = current.qualityOptions.toMutableList().apply {
            this[current.selectedQualityIndex] = mergedOption
        },
        currentPlayable = playable
    )
}

/**
 * Schedules a server re-exchange after a timeout, with no reopen plan.
 */
private fun PlaybackState.Error.Source.withTimeoutAutoReexchange(): PlaybackState.Error =
    withAutoReopen(
        reopen = null,
        timeoutOrStall = true,
        serverExchange = true
    )

/**
 * Once the budget is spent, the error is returned without scheduling another re-exchange.
 */
internal fun PlaybackState.Error.Source.withTimeoutAutoReexchangeUnlessBudgetSpent(
    budgetSpent: Boolean
): PlaybackState.Error = if (budgetSpent) {
    this
} else {
    withTimeoutAutoReexchange()
}

/**
 * Builds the error for a failed Preparing attempt. The VipRequired and AdRequired branches keep
 * the recovery checkpoint and cause, which the selection-based overload does not carry. Every
 * other failure gets a retry context built from this attempt. For example, cause FirstPlay with
 * startWith = 0 and lookupHistoryOnRetry = false gives lookupHistoryOnRetry = true.
 */
internal fun toErrorState(
    fail: RecoveryDecision.Fail,
    preparing: PlaybackState.Preparing
): PlaybackState.Error = when (fail) {
    is RecoveryDecision.Fail.VipRequired -> PlaybackState.Error.VipRequired(
        selection = preparing.selection,
        message = fail.message,
        membershipRequirement = fail.requirement,
        targetQuality = preparing.currentQuality,
        startWith = preparing.startWith,
        playbackSpeed = preparing.playbackSpeed,
        aspectRatioMode = preparing.aspectRatioMode,
        skipLocal = preparing.skipLocal,
        sourceRecoveryCheckpointMs = preparing.sourceRecoveryCheckpointMs,
        cause = preparing.cause
    )

    is RecoveryDecision.Fail.AdRequired -> PlaybackState.Error.AdRequired(
        selection = preparing.selection,
        message = fail.message,
        targetQuality = preparing.currentQuality,
        startWith = preparing.startWith,
        playbackSpeed = preparing.playbackSpeed,
        aspectRatioMode = preparing.aspectRatioMode,
        skipLocal = preparing.skipLocal,
        sourceRecoveryCheckpointMs = preparing.sourceRecoveryCheckpointMs,
        cause = preparing.cause
    )

    else -> toErrorState(
        fail = fail,
        selection = preparing.selection,
        context = PlaybackRetryContext(
            targetQuality = preparing.currentQuality,
            startWith = preparing.startWith,
            playbackSpeed = preparing.playbackSpeed,
            aspectRatioMode = preparing.aspectRatioMode,
            forceResolve = preparing.forceResolve,
            skipLocal = preparing.skipLocal,
            allowServerPlaylist = preparing.allowServerPlaylist,
            lookupHistoryOnRetry = preparing.lookupHistoryOnRetry || historyNotYetResolved(
                cause = preparing.cause,
                startWith = preparing.startWith
            )
        )
    )
}

/**
 * Works like the Preparing overload, but uses the pending attempt's targetQuality as the target.
 * The checkpoint and cause again go only into the VipRequired and AdRequired errors.
 */
internal fun toErrorState(
    fail: RecoveryDecision.Fail,
    pending: PlaybackState.AccessPending
): PlaybackState.Error = when (fail) {
    is RecoveryDecision.Fail.VipRequired -> PlaybackState.Error.VipRequired(
        selection = pending.selection,
        message = fail.message,
        membershipRequirement = fail.requirement,
        targetQuality = pending.targetQuality,
        startWith = pending.startWith,
        playbackSpeed = pending.playbackSpeed,
        aspectRatioMode = pending.aspectRatioMode,
        skipLocal = pending.skipLocal,
        sourceRecoveryCheckpointMs = pending.sourceRecoveryCheckpointMs,
        cause = pending.cause
    )

    is RecoveryDecision.Fail.AdRequired -> PlaybackState.Error.AdRequired(
        selection = pending.selection,
        message = fail.message,
        targetQuality = pending.targetQuality,
        startWith = pending.startWith,
        playbackSpeed = pending.playbackSpeed,
        aspectRatioMode = pending.aspectRatioMode,
        skipLocal = pending.skipLocal,
        sourceRecoveryCheckpointMs = pending.sourceRecoveryCheckpointMs,
        cause = pending.cause
    )

    else -> toErrorState(
        fail = fail,
        selection = pending.selection,
        context = PlaybackRetryContext(
            targetQuality = pending.targetQuality,
            startWith = pending.startWith,
            playbackSpeed = pending.playbackSpeed,
            aspectRatioMode = pending.aspectRatioMode,
            forceResolve = pending.forceResolve,
            skipLocal = pending.skipLocal,
            allowServerPlaylist = pending.allowServerPlaylist,
            lookupHistoryOnRetry = pending.lookupHistoryOnRetry || historyNotYetResolved(
                cause = pending.cause,
                startWith = pending.startWith
            )
        )
    )
}
