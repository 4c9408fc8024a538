/*
 * Builds the single-episode playback state machine and holds everything its handlers share: use
 * cases and host callbacks passed in through the constructor, per-session ledgers kept in
 * MutableStateFlow or atomic fields, and helper methods that turn one PlaybackState into the next.
 * Episode switches, error retries and automatic-quality reverts follow the same order. They stop
 * or replace the player, clear the rejected-source claim, and then override the state with
 * AccessPending or a new Playing. Ad-gate requests, resolve budgets, startup windows and recovery
 * contexts are all keyed by decodeRetryKey(selection). Top-level functions cover prefetching in
 * Idle, exchanging in Preparing, renewal limits for rejected sources and the in-place cloud-VOD
 * fallback.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import arrow.core.Either
import com.yy.myuko.feature.videoplayer.player.PlayerErrorKind
import com.yy.myuko.shared.domain.playback.model.parseQualityRank
import com.yy.myuko.shared.domain.playback.model.ResolvedParseMode
import com.yy.myuko.shared.presentation.screen.episode.PlaybackQualitySelectionOutcome
import com.yy.myuko.shared.presentation.screen.episode.PlaybackQualitySelectionRequest
import com.yy.myuko.shared.presentation.screen.episode.PlaybackQualitySoftSwitch
import co.touchlab.kermit.Logger
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.SeekConfirmationResult
import com.yy.myuko.shared.domain.ad.AdSlotVipExemption
import com.yy.myuko.shared.domain.cache.usecase.OfflineCachedRoute
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.playhistory.model.SavePlayHistoryInput
import com.yy.myuko.shared.presentation.screen.episode.PreGrantedAdGate
import com.yy.myuko.shared.presentation.screen.episode.mapper.toDomain
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.atomicfu.atomic
import com.yy.myuko.shared.presentation.screen.episode.model.QualityOptionUiModel
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import com.yy.myuko.shared.domain.playback.usecase.currentPlaybackDiagnosticSessionElement
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.coroutineScope
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.FullScreenAdSlot
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.playback.model.Episode
import com.yy.myuko.shared.domain.playback.model.PlayCatalog
import com.yy.myuko.shared.presentation.screen.episode.carriedPlayerSettings
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.feature.videoplayer.player.stableKey
import com.yy.myuko.shared.presentation.screen.episode.PlaybackRetryContext
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause
import com.yy.myuko.shared.presentation.screen.episode.toIdleKeepingPlayerSettings
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticContext
import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticFailure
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
import com.yy.myuko.shared.presentation.screen.episode.ContinueWatchingSeekRequest
import com.yy.myuko.shared.presentation.screen.episode.CoordinatedPlaybackSeekRequest
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.PlaybackLoginRequest
import com.yy.myuko.shared.presentation.screen.episode.PlaybackLoginRetry
import com.yy.myuko.shared.presentation.screen.episode.PlaybackQualitySwitchTimeoutStage
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.QualityChargeFact
import com.yy.myuko.shared.presentation.screen.episode.QualityRelayResult
import com.yy.myuko.shared.presentation.screen.episode.StartupResumeHintPlan
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import kotlinx.coroutines.flow.Flow
import org.openani.mediamp.features.AspectRatioMode


/** Below this much buffer ahead after rendering, a decode failure is blamed on the network. */
private const val SOFTWARE_DECODE_MIN_BUFFER_MS = 1_000L

/**
 * 单集播放状态机（EpisodeState.Active 的子机）：起播、续播、换集、换线、换画质与各类恢复。
 * 构造参数与 [startPlaybackStateMachineForActive] 一一对应；各 Action 的处理分在本包的
 * Handler / Reducer 文件里，经 [PlaybackStateMachine] 的成员取依赖与会话台账。
 */
class PlaybackStateMachine(
    val videoId: String,
    title: String,
    val coverUrl: String,
    val uiCatalog: PlayCatalogUiModel,
    internal val resolveInitialSelectionUseCase: ResolveInitialSelectionUseCase,
    internal val resolvePlaySourceUseCase: ResolvePlaySourceUseCase,
    internal val switchQualityUseCase: SwitchQualityUseCase,
    internal val reportPlaybackProgressUseCase: ReportPlaybackProgressUseCase,
    internal val resolveContinueWatchingUseCase: ResolveContinueWatchingUseCase,
    internal val playbackDiagnosticSessionStore: PlaybackDiagnosticSessionStore,
    internal val onPlaybackDiagnosticFailure: (String, PlaybackDiagnosticFailure) -> Unit,
    internal val toaster: Toaster,
    internal val isPreloadEnabled: () -> Boolean,
    internal val autoQualityCapRank: () -> Int,
    internal val autoQualityEnabled: () -> Boolean,
    internal val sameEpisodeReexchangeFree: () -> Boolean,
    internal val isDetailRemoteConfirmed: () -> Boolean,
    internal val decodeCapabilityFailures: DecodeCapabilityFailureMemory,
    internal val onStallPromptSwitchFailed: (String) -> Unit,
    internal val onQualityStartResolved: (String) -> Unit,
    internal val onPauseAllPlayersExcept: suspend (String, Int) -> Unit,
    internal val onPausePlayer: suspend (String, Int) -> Unit,
    internal val onStopPlayer: suspend (String, Int) -> Unit,
    internal val probeDecodeFalseAlarm: suspend (String, Int) -> DecodeAlarmProbe?,
    internal val onPlaybackDiagnosticSessionRequired: (PlaybackDiagnosticContext) -> Unit,
    internal val onPreRollGateActive: (Boolean) -> Unit,
    internal val awaitIncentivePromptCleared: suspend () -> Unit,
    internal val onApplyPlayerSettings: (Float, AspectRatioMode) -> Unit,
    internal val onPlay: suspend (String, Int, Playable) -> Long,
    internal val softwareDecodeAvailable: () -> Boolean,
    internal val isSoftwareDecodeRetryEnabled: () -> Boolean,
    internal val softwareDecodeMaxHeight: () -> Int,
    internal val isLowDeviceTier: () -> Boolean,
    internal val softwareDecodeBufferAheadMs: () -> Long?,
    internal val isMidPlayLineSwitchEnabled: () -> Boolean,
    internal val onForceSoftwareDecodeOnce: (String, Int) -> Unit,
    internal val onSoftwareDecodeOverCapOnce: (String, Int) -> Unit,
    internal val onHoldFrameForReopen: suspend (String, Int) -> Unit,
    internal val onPrewarmSoftwareDecode: suspend (String, Int, Long) -> Unit,
    internal val onHoldFrameForOfflineWait: suspend (String, Int) -> Unit,
    internal val onStartupSpeedHoldOnce: (String, Int) -> Unit,
    internal val lowThroughputReopenQuality: (EpisodeSelection, String?, Int, List<VideoQualityUi>) -> VideoQualityUi?,
    internal val onStartupPlan: (EpisodeSelection, StartupResumeHintPlan) -> Unit,
    internal val onSeamlessQualitySwitch: suspend (Playable, Long, Boolean, String, Playable) -> Long?,
    internal val onQualityRelay: suspend (Playable, String, Playable) -> QualityRelayResult,
    internal val onAbortQualityRelay: (Boolean) -> Unit,
    internal val mapQualityResumePosition: suspend (Playable, Playable, Long) -> Long,
    internal val awaitQualitySwitchFirstFrame: suspend (Long) -> Boolean,
    internal val playbackTransferProbe: () -> PlaybackTransferProbe?,
    internal val onQualitySwitchTimeout: (String, String, Long, PlaybackQualitySwitchTimeoutStage) -> Unit,
    internal val onQualityCharged: (QualityChargeFact) -> Unit,
    internal val onQualityExchangeFallback: (QualityExchangeFallback) -> Unit,
    internal val onResumePreloaded: suspend (String, Int) -> Long,
    internal val getLoadedPlayable: (String, Int) -> Playable?,
    internal val awaitInFlightPreload: suspend (String, Int) -> Playable?,
    internal val awaitAdjacentResolve: suspend (String, Int) -> Boolean,
    internal val isFullScreenAdOnScreen: () -> Boolean,
    internal val getCachedResolvedSource: (String, Int) -> ResolvedPlaySource?,
    internal val getPrefetchedQualities: (String, Int) -> PreparedPlaySource.Remote?,
    internal val getQualitiesOnlyPrefetch: (EpisodeSelection) -> PreparedPlaySource.Remote?,
    internal val cacheResolvedSource: (String, Int, ResolvedPlaySource) -> Unit,
    internal val onInvalidatePreloadCache: () -> Unit,
    internal val onInvalidatePreloadForQuality: (VideoQualityUi, EpisodeSelection, String) -> Unit,
    internal val isPreloadedPlayerErrored: (String, Int) -> Boolean,
    internal val onDiscardStalePreloaded: (String, Int) -> Unit,
    internal val warmPrefetchedPreload: (String, Int, Playable) -> Boolean,
    internal val onPrefetchWarmSettled: suspend (String, Int, Boolean) -> Unit,
    internal val onSkipTo: (Long) -> Unit,
    internal val onContinueWatchingSeek: suspend (ContinueWatchingSeekRequest) -> SeekConfirmationResult,
    internal val shouldSeekPastIntroFromStart: suspend (EpisodeSelection) -> Boolean,
    internal val onCoordinatedPlaybackSeek: suspend (CoordinatedPlaybackSeekRequest) -> SeekConfirmationResult,
    internal val isCoordinatedPlaybackSessionCurrent: (CoordinatedPlaybackSeekRequest) -> Boolean,
    internal val onGetCurrentPosition: suspend () -> Long,
    internal val onGetRecoveryPosition: suspend () -> Long,
    internal val isPlayerPaused: suspend () -> Boolean,
    internal val onVipRequired: (VideoQualityUi) -> Unit,
    internal val onLoginRequired: (PlaybackLoginRetry) -> Unit,
    internal val onLoginRetryFinished: (PlaybackLoginRequest) -> Unit,
    internal val onFullPlaybackFinished: () -> Unit,
    internal val onReplayFinished: suspend (String, Int) -> Boolean,
    internal val requestNextSeason: () -> String?,
    internal val onCatalogEndReached: () -> Unit,
    internal val playback: PlaybackState,
    internal val initialEpisodeNum: Int?,
    internal val initialEpisodeName: String?,
    internal val initialPlayerCode: String?,
    internal val initialPlayPositionMs: Long?,
    internal val initialQuality: VideoQualityUi?,
    internal val playbackAccessRevalidationEvents: Flow<Unit>,
    internal val gate: PreRollAdGate?,
    internal val exemption: AdSlotVipExemption?,
    internal val isCodecLineSwitched: () -> Boolean,
    internal val slowStartStepLedger: SlowStartStepLedger,
    internal val stallExhaustReopenLedger: StallExhaustReopenBook,
    internal val nextLineCode: () -> String?,
    internal val resolveOfflineCachedPlayer: suspend (String, Int) -> OfflineCachedRoute?,
    internal val onSwitchToOfflineCachedPlayer: (OfflineCachedRoute) -> Unit,
    internal val isNetworkOnline: suspend () -> Boolean,
    internal val isAppForeground: () -> Boolean,
    internal val onLineBroken: (LineBrokenReport) -> Unit,
    internal val isResolveLineRecoveryEnabled: () -> Boolean,
    internal val port: QualitiesPrefetchPort?,
    internal val preRollWarmPort: PreRollWarmPort?,
    internal val adGatePassedLedger: AdGatePassedLedger,
    internal val autoSwitchAdWatchdogBackoff: AutoSwitchAdWatchdogBackoff,
    internal val resolveTerminalRetryQuota: ResolveTerminalRetryQuota<EpisodeSelection>,
) : FlowReduxStateMachineFactory<PlaybackState, PlaybackAction>() {
    /** 进度上报用的视频标题（详情未加载成功时为空串）。 */
    internal val videoTitle: String = title

    /** 进度上报：写播放历史（经 [ReportPlaybackProgressUseCase]）。 */
    internal suspend fun savePlayHistory(input: SavePlayHistoryInput) = reportPlaybackProgressUseCase(input)

    /** 最近一次以试看身份上报进度的集；非试看的同集上报会清掉它。 */
    internal val lastTrialEpisodeKey = MutableStateFlow<EpisodeKey?>(null)

    /** 正在执行的协同 seek 效果数；大于 0 时续播决议视为仍在进行。 */
    internal val coordinatedSeekEffectsRunning = MutableStateFlow(0)

    /** 首帧后要补做的正式兑换（预载命中直接起播时挂起在这里）。 */
    internal val deferredFormalExchange = MutableStateFlow<DeferredFormalExchange?>(null)

    /** 用户本会话手选画质的次数。 */
    internal val userQualityPickCounter = atomic(0)

    /** 已做过慢起播降档的集（decodeRetryKey）。 */
    internal val slowStartDowngradedEpisodes = MutableStateFlow<Set<String>>(emptySet())

    /** 已做过软解重试的集（decodeRetryKey）。 */
    internal val softwareDecodeRetriedEpisodes = MutableStateFlow<Set<String>>(emptySet())

    /** 慢起播降档前后的画质（用于之后回升）。 */
    internal val slowStartReturnQuality = MutableStateFlow<Pair<VideoQualityUi, VideoQualityUi>?>(null)

    /** 墙钟毫秒：自动重开的截止时间、渲染时刻等都按它记。 */
    internal fun wallClockMs(): Long = currentTimeMillis()

    /** 本次播放已认领的「源被拒」处理（资源 key）；新的一次播放开始前清掉，让它可以再认领。 */
    internal val sourceRejectedDecision = MutableStateFlow<String?>(null)

    // Resets the claim so the next playback can claim it again. claimSourceRejectedDecision swaps
    // in its key and succeeds only when the previous value differed. For example, with "ep1#3"
    // stored, claiming "ep1#3" returns false, while after this reset it returns true. Error
    // retries, episode switches and landed-switch reverts call this before starting a new
    // playback.
    internal fun forgetSourceRejectedDecision() {
        sourceRejectedDecision.value = null
    }

    /** 换集流水号：每发起一次换集或同集重来加一，旧流程据此认出自己已过期。 */
    internal var episodeSwitchSeq: Int = 0

    /** 正在进行的换集：起点集与目标集（名、集号）；没有换集时为 null。 */
    internal var episodeSwitchInFlight: Pair<Pair<String, Int>, Pair<String, Int>>? = null

    /** 卡顿提示里换档后要回到的画质：换档前的集 key 与原画质；起播后结清。 */
    internal val stallPromptReturn = MutableStateFlow<Pair<String, VideoQualityUi>?>(null)

    /** 该集已重新起播：结清它挂着的卡顿提示回档。 */
    internal fun settleStallPromptReturn(selection: EpisodeSelection) {
        // Clears the pending return only when it belongs to this selection's decodeRetryKey. A
        // return pending for another episode is kept, and null stays null.
        stallPromptReturn.update { pending -> pending?.takeUnless { it.first == decodeRetryKey(selection) } }
    }

    /** 已知起播位置的重开：直接交给播放器起播 [playable]，返回这次播放的代际。 */
    internal suspend fun playWithKnownStart(
        selection: EpisodeSelection,
        playable: Playable,
        startMs: Long,
        softwareDecode: Boolean = false,
    ): Long {
        // Logs the start position and decode flag so that a reopen can be traced against its
        // episode key.
        Logger.d { "event=play_known_start episode=${decodeRetryKey(selection)} startMs=$startMs softwareDecode=$softwareDecode" }
        // The Long from onPlay is the new playback generation, which callers such as
        // revertLandedAutoSwitch store as playbackGeneration.
        return onPlay(selection.episodeName, selection.episodeNum, playable)
    }

    /** 本机的解析链预算与终态重试额度。 */
    internal val resolveBudgets = ResolveBudgets(resolveTerminalRetryQuota)

    /** 日志尾巴：该集当前解析链的耗时与各阶段。 */
    internal fun resolveBudgetLogTail(selection: EpisodeSelection): String = resolveBudgets.logTail(selection)

    /** Playing 里当前登记的起播窗口：集 key 与武装流水号。 */
    internal val playingStartupArm = MutableStateFlow<Pair<String, Long>?>(null)

    // Returns null when the ledger has no armed window for the key. Every startup-window helper
    // below treats null as "no window". The remaining time is the negated elapsedNow of the
    // deadline mark: a mark 300 ms in the future gives 300, and a passed mark is clamped to 0.
    internal fun startupWindowOf(episodeKey: String): StartupWindow? = slowStartStepLedger.startupWindow(episodeKey)

    /** 起播窗口剩余毫秒：有单调时钟标记时按它，否则按墙钟截止时间；不低于 0。 */
    internal fun startupRemainingMs(window: StartupWindow): Long =
        (window.deadlineMark?.let { -it.elapsedNow().inWholeMilliseconds } ?: (window.deadlineWallMs - wallClockMs()))
            .coerceAtLeast(0L)

    /** 本集起播窗口武装以来的毫秒数；无窗口时为 -1。 */
    internal fun startupElapsedMs(episodeKey: String): Long =
        startupWindowOf(episodeKey)?.let { SlowStartStepLedger.DEFAULT_STARTUP_WINDOW_MS - startupRemainingMs(it) } ?: -1L

    /** 消费本集的起播窗口（仅当仍是 [armId] 这一次武装）。 */
    internal fun consumeStartupWindow(episodeKey: String, armId: Long) {
        // Passes the arm id so the ledger can tell which arming is being consumed.
        slowStartStepLedger.consumeWindow(episodeKey, armId)
    }

    /** 装卡态（AccessPending / Preparing）里起播硬帽是否到点：窗口到期、尚未出帧且帽仍生效。 */
    internal fun preEngineStartupCapDue(episodeKey: String, tickMs: Long): Boolean {
        // Without an armed window the cap can never be due.
        val window = startupWindowOf(episodeKey) ?: return false
        // All three must hold: no frame rendered since the attempt, the cap still applies to the
        // key, and the remaining time has reached 0. A window whose deadline has passed but which
        // already rendered does not fire.
        return !slowStartStepLedger.renderedSinceAttempt(episodeKey) &&
            capApplies(episodeKey) &&
            startupRemainingMs(window) <= 0L
    }

    /** 装卡态起播硬帽落地：记日志、消费窗口、用掉点按预算并清撤销重启标记。 */
    internal fun landPreEngineStartupCap(episodeKey: String, tickMs: Long, phase: String, selection: EpisodeSelection) {
        // The log runs first, so elapsed_ms and step are read from the window and ledger before
        // they are consumed and spent below.
        Logger.w {
            "event=startup_total_cap_hit trigger=$phase episode=$episodeKey line=${selection.playerCode} " +
                "elapsed_ms=${startupElapsedMs(episodeKey)} tick_ms=$tickMs " +
                "step=${slowStartStepLedger.stepOf(episodeKey)?.wire ?: "none"} auto_retry=pre_first_frame"
        }
        // Re-reads the window and consumes whichever arm is current. If no window is armed,
        // nothing is consumed.
        startupWindowOf(episodeKey)?.let { consumeStartupWindow(episodeKey, it.armId) }
        // Uses up the tap budget for this episode key in the slow-start ledger.
        slowStartStepLedger.spendTapBudget(episodeKey)
        // Clears the revert-restart mark so that later recovery does not see a restart for this
        // episode.
        slowStartStepLedger.clearRevertRestart(episodeKey)
    }

    /** Idle 起播：有选集时进入 AccessPending（首播），带上入口给的起播位置与画质；无选集时不动。 */
    internal fun idleStartAccessPending(idle: PlaybackState.Idle): PlaybackState {
        // An Idle with no selection is returned unchanged, so no transition happens.
        val selection = idle.selection ?: return idle
        // The target quality falls back from Idle's to the constructor's initialQuality. The start
        // position comes from the entry parameters when they match this selection, otherwise 0,
        // which means from the start.
        return PlaybackState.AccessPending(
            selection = selection,
            targetQuality = idle.targetQuality ?: initialQuality,
            startWith = resolveExplicitInitialResumePosition(
                selection,
                initialPlayerCode,
                initialEpisodeName,
                initialEpisodeNum,
                initialPlayPositionMs,
            ) ?: 0L,
            playbackSpeed = idle.playbackSpeed,
            aspectRatioMode = idle.aspectRatioMode,
            cause = ResolveCause.FirstPlay,
        )
    }

    /** 以错误页的重试上下文重新走一遍 AccessPending（[startWith] 默认取上下文里的位置）。 */
    internal fun retryAccessPending(
        selection: EpisodeSelection,
        retryContext: PlaybackRetryContext,
        startWith: Long = retryContext.historyResumePositionMs ?: retryContext.startWith,
    ): PlaybackState.AccessPending = PlaybackState.AccessPending(
        selection = selection,
        targetQuality = retryContext.targetQuality,
        startWith = startWith,
        playbackSpeed = retryContext.playbackSpeed,
        aspectRatioMode = retryContext.aspectRatioMode,
        forceResolve = retryContext.forceResolve,
        skipLocal = retryContext.skipLocal,
        allowServerPlaylist = retryContext.allowServerPlaylist,
        cause = ResolveCause.Retry,
        lookupHistoryOnRetry = retryContext.lookupHistoryOnRetry && retryContext.historyResumePositionMs == null,
    )

    /**
     * 错误页重试（用户点重试或自动重试 [auto]）：可重试错误按其上下文重来；要会员 / 要看广告的错误
     * 带着原字段重新校验；不可播与无选集时回到 Idle。
     */
    internal fun errorRetryState(error: PlaybackState.Error, auto: Boolean): PlaybackState {
        // An error without a selection goes to Idle with a null selection, keeping speed and
        // aspect ratio.
        val selection = error.selection ?: return error.toIdleKeepingPlayerSettings(null)
        // The log records whether the retry was automatic and which error subtype triggered it.
        Logger.i { "event=error_retry episode=${decodeRetryKey(selection)} auto=$auto error=${error::class.simpleName}" }
        // Lets the retried playback claim a rejected-source decision again.
        forgetSourceRejectedDecision()
        // Retryable errors reuse their retry context. VipRequired rebuilds AccessPending from its
        // own fields with forceResolve set and keeps its cause and recovery checkpoint. AdRequired
        // goes through toWatchAdAccessPending. Unavailable returns to Idle but keeps the
        // selection.
        return when (error) {
            is PlaybackState.Error.Retryable -> retryAccessPending(selection, error.retryContext)
            is PlaybackState.Error.VipRequired -> PlaybackState.AccessPending(
                selection = selection,
                targetQuality = error.targetQuality,
                startWith = error.startWith,
                playbackSpeed = error.playbackSpeed,
                aspectRatioMode = error.aspectRatioMode,
                forceResolve = true,
                skipLocal = error.skipLocal,
                sourceRecoveryCheckpointMs = error.sourceRecoveryCheckpointMs,
                cause = error.cause,
            )
            is PlaybackState.Error.AdRequired -> error.toWatchAdAccessPending()
            is PlaybackState.Error.Unavailable -> error.toIdleKeepingPlayerSettings(selection)
        }
    }

    /** 本片的线路与剧集（领域模型），换集时在里面查目标集。 */
    internal val domainCatalog: PlayCatalog by lazy { uiCatalog.toDomain() }

    /** 在 [providerId] 线路里按集名（找不到时按集号）查换集目标。 */
    internal fun switchEpisode(
        domainCatalog: PlayCatalog,
        providerId: String,
        episodeName: String,
        currentEp: Int,
    ): Either<PlaybackError, Episode> = domainCatalog.getEpisodeOrError(providerId, episodeName, currentEp)

    /**
     * 换到同线路的另一集：查到目标后停掉当前播放器，带着当前画质、倍速与画面比例进入 AccessPending；
     * 目标集不在目录里时不动。
     */
    internal suspend fun <S : PlaybackState> performEpisodeSwitch(
        state: ChangeableState<S>,
        targetEpisodeName: String,
        targetEpisodeNumber: Int,
        resolveCause: ResolveCause,
        reason: String,
        applyAutoplayGuard: Boolean,
    ): ChangedState<PlaybackState> {
        // The snapshot is read once. Carried settings and quality below come from it, even after
        // the suspending onStopPlayer call.
        val current = state.snapshot
        // There is nothing to switch from without a current selection.
        val from = current.selection ?: return state.noChange()
        // Looks up the target in the current line (from.playerCode) by name, then by number. Any
        // PlaybackError becomes null.
        val target = switchEpisode(domainCatalog, from.playerCode, targetEpisodeName, targetEpisodeNumber).getOrNull()
            ?: run {
                // A target missing from the catalog is only logged and the state stays as it is.
                SwitchRaceLogger.d { "PlaybackSM: $reason → $targetEpisodeName not found, ignored" }
                // The player is not stopped and the sequence is not bumped on this path.
                return state.noChange()
            }
        // Keeps the current line but takes the catalog's own name and number for the target
        // episode.
        val selection = EpisodeSelection(from.playerCode, target.episodeName, target.episodeNum)
        // The race log records the cause and whether the autoplay guard was requested.
        SwitchRaceLogger.d {
            "PlaybackSM: $reason → switch ${from.episodeName} to ${selection.episodeName} cause=$resolveCause autoplayGuard=$applyAutoplayGuard"
        }
        // A flow that captured sequence 4 sees 5 after this switch and can tell it is outdated.
        episodeSwitchSeq++
        episodeSwitchInFlight = (from.episodeName to from.episodeNum) to (selection.episodeName to selection.episodeNum)
        // Stops the old episode's player before the state moves to the new episode.
        onStopPlayer(from.episodeName, from.episodeNum)
        // The new episode's playback starts with no rejected-source claim.
        forgetSourceRejectedDecision()
        // An episode switch hangs its ad deadline (the switch's cap); any other cause leaves none behind.
        switchAdDeadline.value =
            if (resolveCause == ResolveCause.SwitchEpisode) timeSource.markNow() + SWITCH_RESOLVE_CAP_MS.milliseconds else null
        // Speed and aspect ratio are carried over from whichever state is current.
        val (speed, aspect) = carriedPlayerSettings(current)
        // The quality carried over depends on the state. Playing uses qualityCarriedOnSwitch,
        // AccessPending keeps its targetQuality, and Preparing uses currentQuality. Any other
        // state carries no quality.
        val quality = when (current) {
            is PlaybackState.Playing -> current.qualityCarriedOnSwitch
            is PlaybackState.AccessPending -> current.targetQuality
            is PlaybackState.Preparing -> current.currentQuality
            else -> null
        }
        // Override replaces the state whatever it is now. The start position is left to
        // AccessPending's default.
        return state.override {
            PlaybackState.AccessPending(
                selection = selection,
                targetQuality = quality,
                playbackSpeed = speed,
                aspectRatioMode = aspect,
                cause = resolveCause,
            )
        }
    }

    /**
     * 播完或点下一集：换到当前线路的下一集；已是最后一集时先要下一季，没有下一季就告知目录到底，
     * 并让 Playing 停在片尾。
     */
    internal suspend fun <S : PlaybackState> switchToNextEpisode(
        state: ChangeableState<S>,
        forceSwitch: Boolean,
    ): ChangedState<PlaybackState> {
        // There is no next episode without a current selection.
        val current = state.snapshot.selection ?: return state.noChange()
        // Uses the UI catalog's episode list for the current line.
        val episodes = uiCatalog.getEpisodes(current.playerCode)
        // Takes the entry after the current one. The takeIf below rejects a negative index: index
        // -1 plus one would be 0 and would wrongly pick the first episode.
        val next = episodes.getOrNull(episodes.findEpisodeIndex(current.episodeName, current.episodeNum) + 1)
            ?.takeIf { episodes.findEpisodeIndex(current.episodeName, current.episodeNum) >= 0 }
        // Null covers both the last episode and a current episode that is not in the list.
        if (next == null) {
            // The log notes whether the user forced the switch.
            SwitchRaceLogger.d { "PlaybackSM: NextEpisode → ${current.episodeName} is the last episode force=$forceSwitch" }
            // Only a null answer from requestNextSeason reports the end of the catalog. A non-null
            // answer just leaves the request with the host.
            if (requestNextSeason() == null) onCatalogEndReached()
            // Only a Playing state for this same selection is marked finishedWithoutNextEpisode.
            // Any other state is returned as is.
            return state.override {
                if (this is PlaybackState.Playing && selection == current) copy(finishedWithoutNextEpisode = true) else this
            }
        }
        // A forced switch skips the autoplay guard. An automatic end-of-episode switch asks for
        // it.
        return performEpisodeSwitch(
            state = state,
            targetEpisodeName = next.episodeName,
            targetEpisodeNumber = next.episodeNum,
            resolveCause = ResolveCause.SwitchEpisode,
            reason = "NextEpisode",
            applyAutoplayGuard = !forceSwitch,
        )
    }

    /** 点上一集：换到当前线路的上一集；已是第一集时不动。 */
    internal suspend fun <S : PlaybackState> switchToPreviousEpisode(state: ChangeableState<S>): ChangedState<PlaybackState> {
        // There is no previous episode without a current selection.
        val current = state.snapshot.selection ?: return state.noChange()
        // Uses the same per-line episode list as the next-episode path.
        val episodes = uiCatalog.getEpisodes(current.playerCode)
        // The index decides both the lookup and the first-episode guard.
        val index = episodes.findEpisodeIndex(current.episodeName, current.episodeNum)
        // An index of 0 (first episode) or a negative index (not found) yields no change.
        val previous = episodes.getOrNull(index - 1)?.takeIf { index > 0 } ?: return state.noChange()
        // A previous-episode switch always skips the autoplay guard.
        return performEpisodeSwitch(state, previous.episodeName, previous.episodeNum, ResolveCause.SwitchEpisode, "PreviousEpisode", applyAutoplayGuard = false)
    }

    /** 广告闸计时用的单调时钟。 */
    internal val timeSource: TimeSource = TimeSource.Monotonic

    /** 最近一次请求广告闸的时刻（签名锁定窗口从它起算）。 */
    internal val lastAdGateRequestMark = MutableStateFlow<TimeMark?>(null)

    /** 换集广告的截止时刻：换集时挂上，AdPending 取走后按剩余时间等闸。 */
    private val switchAdDeadline = MutableStateFlow<TimeMark?>(null)

    /** 取走换集广告截止时间，返回剩余毫秒；没有挂着的截止时间时为 null。 */
    internal fun takeSwitchAdDeadline(): Long? =
        switchAdDeadline.getAndUpdate { null }?.let { (-it.elapsedNow().inWholeMilliseconds).coerceAtLeast(0L) }

    /** 请求前贴 / 换集广告闸：有广告时带回令牌与签名；没有闸时直接放行。 */
    internal suspend fun requestPreRollGate(
        selection: EpisodeSelection,
        retried: Boolean,
        slot: FullScreenAdSlot,
    ): GateResult {
        // The request time is recorded even when no gate is configured.
        lastAdGateRequestMark.value = timeSource.markNow()
        // With no gate both fields are null, so the default outcome becomes ClearNoAd.
        val adGate = gate ?: return GateResult(adToken = null, adSignature = null)
        // Logs the slot code and whether this is a retried request.
        Logger.i { "event=ad_gate_request episode=${decodeRetryKey(selection)} slot=${slot.code} retried=$retried" }
        // Marks the gate active for the host. The finally below sets it inactive again on success,
        // failure or cancellation.
        onPreRollGateActive(true)
        // The try only scopes the active flag. Exceptions from request still propagate after the
        // finally runs.
        return try {
            // A retried request bypasses the startup short circuit. The error side and the success
            // side both map to a GateResult from their token and signature, so a failed gate still
            // lets playback proceed.
            adGate.request(AdRequest(slot = slot, bypassStartupShortCircuit = retried)).fold(
                ifLeft = { error -> GateResult(error.adToken, error.adSignature) },
                ifRight = { success -> GateResult(success.adToken, success.adSignature) },
            )
        } finally {
            // Always runs, so the host never keeps a gate marked active after this call returns.
            onPreRollGateActive(false)
        }
    }

    /** 换集广告闸本身（不带总预算）。 */
    internal suspend fun switchGate(selection: EpisodeSelection, slot: FullScreenAdSlot, remainingMs: Long): GateResult =
        requestPreRollGate(selection, false, slot)

    /** 在换集截止时间内等广告闸；第二项为是否由总上限截断。 */
    internal suspend fun requestSwitchGateWithinDeadline(
        selection: EpisodeSelection,
        slot: FullScreenAdSlot,
        remainingMs: Long,
    ): Pair<GateResult, Boolean> = coroutineScope {
        // The helper runs inside this coroutineScope, so anything it launches is finished or
        // cancelled before the pair is returned.
        SwitchGateWithinDeadline(remainingMs, this@PlaybackStateMachine, selection, slot)(this)
    }

    /** 广告闸放行：看过广告的集记入已过闸台账。 */
    internal fun onAdGateReleased(selection: EpisodeSelection, elapsedMs: Long, adShown: Boolean) {
        // Logs how long the gate took and whether an ad was shown.
        Logger.i { "event=ad_gate_released episode=${decodeRetryKey(selection)} elapsedMs=$elapsedMs adShown=$adShown" }
        // Only a shown ad marks the ledger. The key is the video id and episode number, and
        // canRecoverySkipAdGate reads the same key.
        if (adShown) adGatePassedLedger.mark(videoId, selection.episodeNum)
    }

    /** 诊断会话的上下文：本片、线路与集。 */
    internal fun toPlaybackDiagnosticContext(selection: EpisodeSelection): PlaybackDiagnosticContext =
        PlaybackDiagnosticContext(videoId = videoId, playerCode = selection.playerCode, episodeName = selection.episodeName)

    /**
     * 在该集解析链的预算内跑一步：换集 / 换线的解析另受单步上限约束；超时（单步或总预算）返回 null。
     */
    internal suspend fun <T> withResolveBudget(
        selection: EpisodeSelection,
        phase: String,
        switchCause: Boolean,
        hint: Boolean,
        block: suspend () -> T,
    ): ResolveBudgetRun<T>? {
        // Gets the budget chain for this selection and episode key, which every step of the same
        // resolve chain shares.
        val budget = resolveBudgets.chainFor(selection, decodeRetryKey(selection))
        // Switch causes add a per-call cap of SWITCH_RESOLVE_CAP_MS (12 000 ms) on top of the
        // chain budget. The slow hint is logged only when requested. A null from run means the
        // step timed out.
        val value = budget.run(
            phase = phase,
            perCallCapMs = if (switchCause) SWITCH_RESOLVE_CAP_MS else null,
            onHint = { if (hint) Logger.i { "event=resolve_slow_hint episode=${decodeRetryKey(selection)} phase=$phase" } },
        ) { block() } ?: return null
        // The diagnostic session id is read from the coroutine context after the step finishes and
        // is returned with the value.
        return ResolveBudgetRun(value, currentPlaybackDiagnosticSessionElement()?.sessionId)
    }

    /** 该集解析链在 [phase] 上是否已把总预算用尽。 */
    internal fun resolveBudgetSpent(selection: EpisodeSelection, phase: String): Boolean =
        resolveBudgets.chainFor(selection, decodeRetryKey(selection)).exhausted

    // The same timeout text is shown for every selection.
    internal fun resolveTimeoutMessage(selection: EpisodeSelection): String = "加载超时，点击重试"

    // The chain's exhausted flag decides the code. An exhausted budget gives resolve_budget, and
    // anything else gives resolve_timeout.
    internal fun resolveTimeoutCode(selection: EpisodeSelection): String =
        if (resolveBudgetSpent(selection, "exchange")) "resolve_budget" else "resolve_timeout"

    // Shared logging for resolve failure pages.
    internal fun logResolveFailPage(selection: EpisodeSelection, phase: String, reason: String, code: String) {
        // Appends the chain's timing tail so that the page can be traced to its resolve phases.
        Logger.w { "event=resolve_fail_page episode=${decodeRetryKey(selection)} phase=$phase reason=$reason code=$code ${resolveBudgetLogTail(selection)}" }
    }

    /** 解析链以超时收场：记下预算耗尽的诊断，并把本链留给下一次重试承袭。 */
    internal fun reportResolveBudgetFailure(selection: EpisodeSelection) {
        // The failure is logged only when the chain reports a budget-timeout failure.
        resolveBudgets.chainFor(selection, decodeRetryKey(selection)).budgetTimeoutFailure()?.let { failure ->
            Logger.w { "event=resolve_budget_failure episode=${decodeRetryKey(selection)} code=${failure.code} msg=${failure.message}" }
        }
        // failChain runs whether or not a failure was logged.
        resolveBudgets.failChain(selection)
    }

    /** 用户的画质模式：true 自动、false 手选，null 为本会话尚未表态。 */
    internal val autoQualityMode = MutableStateFlow<Boolean?>(null)

    /** 这次起播是否按自动画质：用户表过态按用户的，否则按源的判定。 */
    internal fun autoQualityFor(source: ResolvedPlaySource): Boolean = autoQualityMode.value ?: source.autoQuality

    /** 解码重试选中的画质（code）：它起播成功后记为偏好。 */
    internal val decodeRetryPendingPreference = MutableStateFlow<String?>(null)

    /** 把画质偏好存为 [quality]，自动画质模式下不存。 */
    internal suspend fun restoreSavedQualityUnlessAuto(quality: VideoQuality) {
        // Only an explicit automatic mode skips saving. An undecided (null) or manual mode saves
        // the preference.
        if (autoQualityMode.value == true) return
        // Saves the quality as this video's preference.
        switchQualityUseCase.restoreSavedQuality(videoId, quality)
    }

    /** 清晰度自动降级的记录（跨集生效）。 */
    internal val qualityAutoDowngrade = QualityAutoDowngradeMemory()

    /** 已提示过「本地缓存已过时」的集。 */
    internal val staleLocalCacheNotifiedEpisode = AtomicReference<String?>(null)

    /** 最近一次认领了换画质失败提示的目标画质（code）。 */
    internal val qualitySwitchToastClaim = AtomicReference<String?>(null)

    /** 「偏好画质对设备过重」只提示一次。 */
    internal val preferenceTooHeavyNotified = AtomicBoolean(false)

    /** 最近一次广告闸是否以签名待定（sigPending）放行。 */
    internal val lastGateSigPending = MutableStateFlow(false)

    /** 前贴广告预热口。 */
    internal val preRollWarm: PreRollWarmPort? get() = preRollWarmPort

    /** 最近一次延迟重解析的集（decodeRetryKey）。 */
    internal val resolveRetriedVisit = MutableStateFlow<String?>(null)

    // Returns the episode key and writes nothing. resolveLineContext compares resolveRetriedVisit
    // against this same key.
    internal fun noteResolveVisit(selection: EpisodeSelection): String = decodeRetryKey(selection)

    /** 该集已过过广告闸时，恢复重取可以跳过广告闸。 */
    internal fun canRecoverySkipAdGate(selection: EpisodeSelection): Boolean =
        adGatePassedLedger.contains(videoId, selection.episodeNum)

    /** 解析线路恢复要用的线路 / 会话标量。 */
    internal suspend fun resolveLineContext(selection: EpisodeSelection, cause: ResolveCause): ResolveLineContext =
        ResolveLineContext(
            nextLineCode = nextLineCode(),
            codecLineSwitched = isCodecLineSwitched(),
            resolveRetried = resolveRetriedVisit.value == decodeRetryKey(selection),
            networkOnline = isNetworkOnline(),
            userPickedLine = cause == ResolveCause.SwitchSource,
            enabled = isResolveLineRecoveryEnabled(),
        )

    /** 记下解析失败的恢复决策；判定线路损坏时上报宿主换线。 */
    internal fun logResolveLineRecovery(
        decision: RecoveryDecision,
        selection: EpisodeSelection,
        error: PlaybackError,
        phase: String,
    ) {
        // Every recovery decision is logged with its phase and error type.
        Logger.i { "event=resolve_recovery episode=${decodeRetryKey(selection)} phase=$phase error=${error::class.simpleName} decision=$decision" }
        // Only a Source failure flagged lineBroken is reported to the host.
        if (decision is RecoveryDecision.Fail.Source && decision.lineBroken) {
            // The report carries the selection and the decision's message.
            onLineBroken(LineBrokenReport(selection, decision.message))
        }
    }

    /** 自动画质切换后的出错兜底（回退前后的记录）。 */
    internal val autoQualityErrorGuard = atomic<AutoQualityErrorGuard?>(null)

    /** 本集的解码重试台账：失败过的错误码与自动重试次数。 */
    internal val decodeRetryLedger = MutableStateFlow(DecodeRetryLedger())

    /** 某档在该线上已真渲染出画面：撤销这条线记下的该档解码失败。 */
    internal fun recordRenderedQuality(playing: PlaybackState.Playing, qualityCode: String) {
        // The rendered quality is cleared on the line that is playing now.
        forgetDecodeFailure(playing.selection.playerCode, qualityCode)
    }

    /** 撤销该线该档的解码失败记录（换线跳档与本集重试台账都不再避开它）。 */
    internal fun forgetDecodeFailure(line: String, qualityCode: String) {
        // Clears the series-wide memory for this line and quality code.
        decodeCapabilityFailures.forget(line, qualityCode)
        // Also removes the code from the per-episode retry ledger, so decodeRetryQualityOf stops
        // avoiding it.
        decodeRetryLedger.update { it.withoutFailed(qualityCode) }
    }

    /** 用户手选了画质：本集的慢起播降档记录作废。 */
    internal fun forgetSlowStartDowngrade(selection: EpisodeSelection) {
        // Removes only this episode's key from the downgraded set.
        slowStartDowngradedEpisodes.update { it - decodeRetryKey(selection) }
        // The return pair is cleared as a whole, whichever episode it came from.
        slowStartReturnQuality.value = null
    }

    /**
     * 自动重开时吞吐跟不上：宿主给出更低的可播档时，改为按那一档重新走 AccessPending；否则为 null，照常重开。
     */
    internal fun lowThroughputReopen(
        selection: EpisodeSelection,
        qualityOptions: List<QualityOptionUiModel>,
        selectedQualityIndex: Int,
        retryContext: PlaybackRetryContext,
        source: String,
    ): PlaybackState? {
        // An index outside the options gives a null current quality, and the host then gets a null
        // code.
        val current = qualityOptions.getOrNull(selectedQualityIndex)?.quality
        // The host picks a lower playable quality from the codes on offer. Null means the caller
        // reopens at the same quality.
        val lower = lowThroughputReopenQuality(
            selection,
            current?.code,
            selectedQualityIndex,
            qualityOptions.map { it.quality },
        ) ?: return null
        // Logs the source of the reopen and the from and to codes.
        Logger.i {
            "event=low_throughput_reopen source=$source episode=${decodeRetryKey(selection)} from=${current?.code} to=${lower.code}"
        }
        // Retries at the lower quality with forceResolve set. The start position comes from
        // retryAccessPending's default, which is the history position or else startWith.
        return retryAccessPending(selection, retryContext.copy(targetQuality = lower, forceResolve = true))
    }

    /** 最近一次「源被拒」的 HTTP 状态码。 */
    internal val lastSourceRejectedStatus = MutableStateFlow<Int?>(null)

    /** 各集（decodeRetryKey）被拒资源的续期记录：资源 key 与已续期次数。 */
    internal val rejectedResourceRenewals = atomic<Map<String, Pair<String?, Int>>>(emptyMap())

    /** 当前这次播放的自动画质出错兜底（同集同代际才算）。 */
    internal fun autoQualityErrorGuardFor(playing: PlaybackState.Playing): AutoQualityErrorGuard? =
        autoQualityErrorGuard.value?.takeIf {
            // A guard from another episode or from an older generation of the same episode does
            // not count.
            it.selection == playing.selection && it.generation == playing.playbackGeneration
        }

    /** 仍有效的源恢复检查点。 */
    internal fun liveRecoveryCheckpoint(checkpointMs: Long?): Long? = checkpointMs?.takeIf { it >= 0L }

    /** 续期时在 [positionMs] 记下源恢复检查点。 */
    internal fun stampRecoveryCheckpoint(positionMs: Long): Long {
        // Only logs. The position is returned unchanged for the caller to keep as the checkpoint.
        Logger.i { "event=recovery_checkpoint_stamp at=$positionMs" }
        // Returns the same position, so the stamp never shifts the checkpoint.
        return positionMs
    }

    /** 自动恢复重取期间用户把 seek 目标挪到了新位置：把源恢复检查点一并挪过去。 */
    internal fun moveRecoveryCheckpoint(fromMs: Long?, toMs: Long) {
        // Writes one log line with both positions.
        Logger.i { "event=recovery_checkpoint_move from=$fromMs to=$toMs" }
    }

    /** 预载换集闸的结果：广告令牌与签名；[outcome] 为闸的放行方式。 */
    /** The decode false-alarm watch of the current playback: a decode error after its first frame is only watched. */
    internal val decodeFalseAlarmWatch = MutableStateFlow<DecodeFalseAlarmWatch?>(null)

    /** Episodes (decodeRetryKey) re-resolved after a playing error. */
    internal val reResolvedEpisodes = MutableStateFlow<Set<String>>(emptySet())

    /** Episodes re-resolved because a low-tier device could not decode them. */
    internal val lowTierDecodeReResolvedEpisodes = MutableStateFlow<Set<String>>(emptySet())

    /** Episodes whose quality was lowered after a mid-play network failure. */
    internal val midPlayIoDowngradedEpisodes = MutableStateFlow<Set<String>>(emptySet())

    /** Per episode, the positions at which a bad segment was skipped. */
    internal val badSegmentSkips = MutableStateFlow<Map<String, List<Long>>>(emptyMap())

    /** Episodes whose expired, turned-away address was already fetched again once. */
    private val expiredRejectionReResolved = MutableStateFlow<Set<String>>(emptySet())

    /** The playback (episode and generation) a stale error with a quality label belongs to; null without one. */
    internal fun staleErrorOwnerOrNull(playing: PlaybackState.Playing, label: String): String? {
        // An error label that matches no offered quality has no owner.
        val owner = playing.qualityOptions.firstOrNull { it.quality.label == label } ?: return null
        // If the owner is the quality playing now, the error is not stale.
        if (owner.quality.sameCodeAs(playing.selectedQuality.quality)) return null
        // Returns the owning quality's code.
        return owner.quality.code
    }

    /** A stale decode failure is noted against the quality that produced it, not the one playing. */
    internal fun recordStaleOwnerError(
        playing: PlaybackState.Playing,
        owner: String,
        e: PlaybackAction.ReportPlaybackError,
    ) {
        // Only decode-capability errors are recorded against the owner. Other stale errors are
        // just logged.
        if (e.decodeCapabilityExceeded) {
            // Narrows the ledger to this episode's key before adding the owner's code.
            decodeRetryLedger.update { it.forEpisode(decodeRetryKey(playing.selection)).withFailed(owner) }
            // Also marks the code as undecodable on this line for the whole series.
            recordSeriesDecodeFailure(playing, owner)
        }
        // Every stale error is logged with its owner and kind.
        Logger.i { "event=stale_request_error_recorded owner=$owner kind=${e.kind} decode=${e.decodeCapabilityExceeded}" }
    }

    /** The line of this series cannot decode [code]: a later line switch skips it. */
    internal fun recordSeriesDecodeFailure(playing: PlaybackState.Playing, code: String) {
        // Keyed by line and quality code, which later line switches consult.
        decodeCapabilityFailures.record(playing.selection.playerCode, code)
    }

    /** The remote source was turned away again after its address was renewed. */
    internal fun liveSourceRejectedAfterRenew(playing: PlaybackState.Playing): Boolean =
        playing.sourceRejectedAfterRenew && playing.currentPlayable is Playable.Remote

    /** The height a quality plays at; codes without a known rank count as over any cap. */
    internal fun isWithinSoftwareCap(quality: VideoQualityUi?, maxHeight: Int): Boolean {
        // A null quality or a null code counts as out of the cap.
        val rank = quality?.code?.let(::parseQualityRank) ?: return false
        // A rank below 1 is always outside. For example, 720 with a cap of 1080 passes, 2160
        // fails, and a cap of 0 lets nothing pass.
        return rank in 1..maxHeight
    }

    /** No quality of this playback plays within the software decoder's height. */
    internal fun allQualitiesOverSoftwareCap(playing: PlaybackState.Playing, maxHeight: Int): Boolean =
        playing.qualityOptions.none { isWithinSoftwareCap(it.quality, maxHeight) }

    /** The highest quality below the failed one that this episode and line have not failed to decode. */
    private fun decodeRetryQualityOf(playing: PlaybackState.Playing): VideoQualityUi? {
        // Without a loaded quality there is nothing to step down from.
        val failed = playing.loadedQuality ?: return null
        // The loaded quality's rank is the upper bound for candidates.
        val failedRank = parseQualityRank(failed.code)
        // The ledger is scoped to this episode's key.
        val ledger = decodeRetryLedger.value.forEpisode(decodeRetryKey(playing.selection))
        // A step down is offered only after the loaded quality itself is recorded as failed for
        // this episode. Codes are compared case-insensitively.
        if (ledger.failedCodes.none { it.equals(failed.code, ignoreCase = true) }) return null
        // Keeps lower ranks that failed neither in this episode nor on this line, and picks the
        // highest. For example, options 1080/720/480 with 1080 failed and 720 failed on the line
        // give 480.
        return playing.qualityOptions.map { it.quality }
            .filter { parseQualityRank(it.code) < failedRank }
            .filterNot { q -> ledger.failedCodes.any { it.equals(q.code, ignoreCase = true) } }
            .filterNot { decodeCapabilityFailures.isFailed(playing.selection.playerCode, it.code) }
            .maxByOrNull { parseQualityRank(it.code) }
    }

    /** What the recovery policy knows about a failed playback at [positionMs]. */
    internal fun recoveryContextOf(
        playing: PlaybackState.Playing,
        positionMs: Long,
        sourceRejected: Boolean = liveSourceRejectedAfterRenew(playing),
    ): RecoveryContext {
        // All per-episode sets and ledgers below are read with this key.
        val key = decodeRetryKey(playing.selection)
        // If reading the cap throws, 0 is used. Then no quality is within the cap and all options
        // count as over it.
        val maxHeight = runCatching { softwareDecodeMaxHeight() }.getOrDefault(0)
        // One reading of the clock serves both the expiry check and nowMs.
        val now = wallClockMs()
        // currentQualityUhd means a loaded rank of 2160 or more. softwareDecodeAvailable needs
        // both availability and the retry switch. decodeRetriedThisEpisode means at least one
        // automatic retry. startupWindowOpen means a window is armed.
        return RecoveryContext(
            sourceRecoveryCheckpointMs = liveRecoveryCheckpoint(playing.sourceRecoveryCheckpointMs),
            sourceUrlExpired = playing.selectedQuality.isRemoteUrlExpiredAt(now),
            currentPlaybackPositionMs = positionMs,
            serverPlaylistPlayback = playing.parseMode == ResolvedParseMode.ServerSide,
            codecLineSwitched = isCodecLineSwitched(),
            nextLineCode = nextLineCode(),
            sourceRejectedAfterRenew = sourceRejected,
            detailRemoteConfirmed = isDetailRemoteConfirmed(),
            midPlayIoDowngradedThisEpisode = key in midPlayIoDowngradedEpisodes.value,
            decodeRetryQuality = decodeRetryQualityOf(playing),
            nowMs = now,
            appForeground = isAppForeground(),
            currentQualityUhd = playing.loadedQuality?.code?.let(::parseQualityRank)?.let { it >= 2160 } == true,
            slowStartDowngradedThisEpisode = key in slowStartDowngradedEpisodes.value,
            slowStartStepUsedThisEpisode = slowStartStepLedger.stepOf(key) != null,
            reResolvedThisEpisode = key in reResolvedEpisodes.value,
            qualitySwitchInProgress = playing.qualitySwitchApplying != null,
            midPlayLineSwitchEnabled = isMidPlayLineSwitchEnabled(),
            renderedSinceSlowStartAttempt = slowStartStepLedger.renderedSinceAttempt(key),
            switchRevertRestartedThisEpisode = slowStartStepLedger.revertRestarted(key),
            decodeRetriedThisEpisode = decodeRetryLedger.value.forEpisode(key).autoRetries > 0,
            startupWindowOpen = startupWindowOf(key) != null,
            expiredRejectionReResolvedThisEpisode = key in expiredRejectionReResolved.value,
            softwareDecodeAvailable = softwareDecodeAvailable() && isSoftwareDecodeRetryEnabled(),
            softwareDecodeRetriedThisEpisode = key in softwareDecodeRetriedEpisodes.value,
            currentQualityWithinSoftwareCap = isWithinSoftwareCap(playing.loadedQuality, maxHeight),
            allQualitiesOverSoftwareCap = allQualitiesOverSoftwareCap(playing, maxHeight),
            lowDeviceTier = isLowDeviceTier(),
            lowTierDecodeReResolvedThisEpisode = key in lowTierDecodeReResolvedEpisodes.value,
            badSegmentSkippedAtMs = badSegmentSkips.value[key].orEmpty(),
        )
    }

    /**
     * Software decode is no cure while the buffer ahead is nearly empty after playback rendered:
     * the failure is the network's, so the context is marked as starved.
     */
    internal fun withSoftwareDecodeBufferVeto(
        context: RecoveryContext,
        kind: PlayerErrorKind?,
        message: String,
        episodeKey: String,
        renderedBeforeFailure: Boolean,
    ): RecoveryContext {
        // If reading the buffer throws or returns null, the context is left unchanged.
        val aheadMs = runCatching { softwareDecodeBufferAheadMs() }.getOrNull() ?: return context
        // The veto applies only after a frame rendered and with less than 1 000 ms buffered. For
        // example, 400 ms ahead marks the failure as starved, while 1 500 ms ahead or no render
        // leaves the context as is.
        if (!renderedBeforeFailure || aheadMs >= SOFTWARE_DECODE_MIN_BUFFER_MS) return context
        // Logs the error kind and buffered time that led to the veto.
        Logger.i { "event=soft_decode_buffer_veto episode=$episodeKey kind=$kind aheadMs=$aheadMs message=$message" }
        // Only the starved flag changes. Every other field is copied.
        return context.copy(softwareDecodeNetworkStarved = true)
    }

    /** A software-decode retry of this episode that failed before rendering is logged. */
    internal fun noteSoftwareDecodeStartFailed(
        episodeKey: String,
        kind: PlayerErrorKind?,
        renderedBeforeFailure: Boolean,
        context: RecoveryContext,
    ) {
        // Logs only failures before any render of an episode that already had a software-decode
        // retry.
        if (renderedBeforeFailure || episodeKey !in softwareDecodeRetriedEpisodes.value) return
        // The log includes the cap and starvation flags of the context.
        Logger.w {
            "event=soft_decode_start_failed episode=$episodeKey kind=$kind " +
                "withinCap=${context.currentQualityWithinSoftwareCap} starved=${context.softwareDecodeNetworkStarved}"
        }
    }

    /** The playable before an automatic switch can still play: its address has not expired. */
    internal fun isAutoRevertPlayableUsable(playable: Playable, urlExpiresAtEpochMs: Long?): Boolean =
        playable !is Playable.Remote || urlExpiresAtEpochMs == null || wallClockMs() < urlExpiresAtEpochMs - 5_000L

    /** An automatic soft switch failed in flight: the relay is dropped and the quality playing stays. */
    internal suspend fun revertAutoSwitchInFlight(
        state: ChangeableState<PlaybackState.Playing>,
        applying: PlaybackQualitySelectionOutcome.Success,
        softSwitch: PlaybackQualitySoftSwitch,
        resumeAtMs: Long,
    ): ChangedState<PlaybackState> {
        // The snapshot supplies the selection and generation for the guard.
        val playing = state.snapshot
        // Logs the target code and whether the switch was itself a revert.
        Logger.w {
            "event=auto_quality_revert_in_flight episode=${decodeRetryKey(playing.selection)} " +
                "to=${applying.targetQualityCode()} reverting=${softSwitch.reverting} at=$resumeAtMs"
        }
        // Aborts the relay before the state is touched.
        onAbortQualityRelay(true)
        // Marks this generation as reverted, so autoQualityErrorGuardFor matches the current
        // playback.
        autoQualityErrorGuard.value = AutoQualityErrorGuard.Reverted(playing.selection, playing.playbackGeneration)
        // Mutate leaves the quality and playable as they are. Only the switch bookkeeping is
        // cleared.
        return state.mutate {
            // Identity comparison: if a newer switch replaced this outcome in the meantime, the
            // state is left alone.
            if (qualitySwitchApplying !== applying) this else copy(qualitySwitchApplying = null, qualitySelectionOutcome = null)
        }
    }

    /** An automatic switch that had landed failed: the playable before it plays again at [resumeAtMs]. */
    internal suspend fun revertLandedAutoSwitch(
        state: ChangeableState<PlaybackState.Playing>,
        landed: AutoQualityErrorGuard.Landed,
        resumeAtMs: Long,
    ): ChangedState<PlaybackState> {
        // The snapshot supplies the options and the selection for the restart.
        val playing = state.snapshot
        // Finds the pre-switch quality among the offered options, ignoring case.
        val index = playing.qualityOptions.indexOfFirst { it.quality.code.equals(landed.previousQualityCode, ignoreCase = true) }
        // If that quality is no longer offered, nothing is stopped or restarted.
        if (index < 0) return state.noChange()
        // Logs the label being restored and the resume position.
        Logger.w {
            "event=auto_quality_revert_landed episode=${decodeRetryKey(playing.selection)} " +
                "to=${landed.previousQualityLabel} at=$resumeAtMs"
        }
        // Stops the current player before the earlier playable is started again.
        onStopPlayer(playing.selection.episodeName, playing.selection.episodeNum)
        // Lets the restarted playback claim a rejected-source decision.
        forgetSourceRejectedDecision()
        // Starts the earlier playable and receives the new generation.
        val generation = playWithKnownStart(playing.selection, landed.previousPlayable, resumeAtMs)
        // A resume position of 0 needs no seek.
        if (resumeAtMs > 0L) onSkipTo(resumeAtMs)
        // The guard takes the new generation so that it matches the Playing state built below.
        autoQualityErrorGuard.value = AutoQualityErrorGuard.Reverted(playing.selection, generation)
        // Override moves the selection back to the earlier option with the new generation, resets
        // firstFrameRendered and clears the switch fields.
        return state.override {
            copy(
                selectedQualityIndex = index,
                currentPlayable = landed.previousPlayable,
                playbackGeneration = generation,
                firstFrameRendered = false,
                qualitySwitchApplying = null,
                qualitySelectionOutcome = null,
            )
        }
    }

    /** As [restoreSavedQualityUnlessAuto], and not for a switch the automatic controller asked for. */
    internal suspend fun restoreSavedQualityUnlessAuto(quality: VideoQuality, request: PlaybackQualitySelectionRequest) {
        // A system-initiated request never saves a preference.
        if (request.isSystemInitiated) return
        // Otherwise the automatic-mode rule of the single-argument overload applies.
        restoreSavedQualityUnlessAuto(quality)
    }

    /** One rejected-source decision per playback: episode and playback generation. */
    internal fun sourceRejectedKey(playing: PlaybackState.Playing): String =
        "${decodeRetryKey(playing.selection)}#${playing.playbackGeneration}"

    /** Claims the rejected-source decision for [key]; false when it was already claimed. */
    internal fun claimSourceRejectedDecision(key: String): Boolean =
        sourceRejectedDecision.getAndUpdate { key } != key

    /** Claims the one re-resolve of an expired, turned-away address of this episode. */
    internal fun claimExpiredRejectionReResolve(episodeKey: String): Boolean =
        episodeKey !in expiredRejectionReResolved.getAndUpdate { it + episodeKey }

    /** The wall-clock deadline of the episode's open startup window, or null. */
    internal fun startupDeadlineOf(episodeKey: String): Long? = startupWindowOf(episodeKey)?.deadlineWallMs

    /** A failure ends the episode's startup window. */
    internal fun endStartupWindow(episodeKey: String) {
        // Without an armed window there is nothing to end.
        val window = startupWindowOf(episodeKey) ?: return
        // Consumes with the window's current arm id.
        consumeStartupWindow(episodeKey, window.armId)
    }

    // The outcome defaults from the credentials: a token or a signature gives AdShown, and neither
    // gives ClearNoAd. An explicit outcome overrides this.
    data class GateResult(
        val adToken: String?,
        val adSignature: String?,
        val outcome: SwitchGateOutcome =
            if (adToken != null || adSignature != null) SwitchGateOutcome.AdShown else SwitchGateOutcome.ClearNoAd,
    ) {
        /**
         * Holds the preset used when the gate wait runs out.
         */
        companion object {
            /** 等闸到总上限仍未放行：不带凭据放行。 */
            val capTimedOut = GateResult(adToken = null, adSignature = null, outcome = SwitchGateOutcome.CapTimedOut)
        }
    }

    /** 首帧后补做的正式兑换。 */
    data class DeferredFormalExchange(
        val selection: EpisodeSelection,
        val prepared: PreparedPlaySource.Remote,
        val quality: VideoQuality?,
        val nearExpiry: Boolean,
    )

    /** 预载换集的结论：直接起播 / 只有预取可用 / 走完整链路（带上闸的凭据）。 */
    sealed interface PreloadSwitch {
        /**
         * A hit carries the started Playing state and any exchange to do after the first frame.
         */
        data class Hit(val started: PlaybackState.Playing, val deferredExchange: DeferredFormalExchange?) : PreloadSwitch
        /**
         * Only prefetched qualities are usable.
         */
        data object PrefetchCandidate : PreloadSwitch
        /**
         * A miss may still carry the gate's credentials for the full path.
         */
        data class Miss(val gate: PreGrantedAdGate?) : PreloadSwitch
    }

    /** 预取结果与闸并行后的结论：复用预取兑换的源，或带凭据重取。 */
    sealed interface PrefetchGate {
        /**
         * Reuse the source exchanged by the prefetch, with its quality.
         */
        data class Reuse(val source: ResolvedPlaySource, val quality: VideoQualityUi?) : PrefetchGate
        /**
         * Fetch again with the gate's credentials, keeping any prepared remote source.
         */
        data class Refetch(val adGate: PreGrantedAdGate, val prepared: PreparedPlaySource.Remote?) : PrefetchGate
    }

    /** Preparing 里一次解析的结果：兑换结果、所用的准备结果与兑换令牌是否已刷新过。 */
    data class PreparedResolveOutcome(
        val result: Either<PlaybackError, ResolvedPlaySource>,
        val preparation: PreparedPlaySource? = null,
        val exchangeTokenRefreshed: Boolean = false,
    )

    /** 在解析预算内跑完的一步：结果与当时的诊断会话。 */
    data class ResolveBudgetRun<T>(val value: T, val sessionId: String?)

    // Kotlin runs initializers in declaration order. Because this block comes after every property
    // above, installPlaybackSpec sees them all initialized. Moving it higher would expose fields
    // that are still null.
    init {
        /**
         * Calls installPlaybackSpec on the fully built instance.
         */
        installPlaybackSpec()
    }

    // Holds the shared loggers, texts, limits and helpers used by the handlers.
    companion object {
        /**
         * General playback log tag.
         */
        val Logger: Logger = logger("PlaybackStateMachine")
        /**
         * Tag for episode-switch race tracing.
         */
        val SwitchRaceLogger: Logger = logger("PlaybackSwitchRace")
        /**
         * Separate tag for switch-fix logging.
         */
        val SwitchFixLogger: Logger = logger("PlaybackSwitchFix")

        /** 换画质失败、保持原画质时的提示。 */
        fun qualitySwitchFailedToast(keptQualityLabel: String): String = "切换失败，已为您保持$keptQualityLabel"

        /** [qualitySwitchResolveFailureToast] 可能给出的全部文案（提示去重时原样放行）。 */
        val qualitySwitchResolveFailureToasts: Set<String> = setOf("网络不可用，切换失败", "切换失败，请稍后重试")

        /** 换集 / 换线时单次解析的上限。 */
        const val SWITCH_RESOLVE_CAP_MS: Long = 12_000L

        /**
         * Compares domain ranks. Equal ranks are neither an upgrade nor a downgrade.
         */
        fun isQualityUpgrade(from: VideoQualityUi, to: VideoQualityUi): Boolean = to.toDomain().rank > from.toDomain().rank

        /**
         * The mirror of isQualityUpgrade on the same ranks.
         */
        fun isQualityDowngrade(from: VideoQualityUi, to: VideoQualityUi): Boolean = to.toDomain().rank < from.toDomain().rank

        /** 升画质时允许等待新档进度的上限：快网短、慢网长。 */
        fun qualitySwitchUpgradeProgressCapMs(fastNetwork: Boolean): Long = if (fastNetwork) 12_000L else 20_000L

        /**
         * Logs the miss reason and returns Miss with the gate, which is null by default.
         */
        internal fun resolvePreloadedSwitchMiss(
            actionTag: String,
            episodeName: String,
            reason: String,
            gate: PreGrantedAdGate? = null,
        ): PreloadSwitch.Miss {
            // Logs the action, the episode name and the miss reason.
            SwitchRaceLogger.d { "PlaybackSM: $actionTag → preload miss for $episodeName reason=$reason" }
            // The gate credentials pass through unchanged.
            return PreloadSwitch.Miss(gate)
        }
    }
}

/** 预取一集的画质列表（只做 prepare，不兑换播放地址），画质取 Idle 里带着的目标画质。 */
internal suspend fun prefetchSelection(
    machine: PlaybackStateMachine,
    selection: EpisodeSelection,
    idle: PlaybackState.Idle,
): Either<PlaybackError, PreparedPlaySource> = machine.resolvePlaySourceUseCase.prepare(
    catalog = machine.domainCatalog,
    key = selection.toEpisodeKey(machine.videoId),
    quality = idle.targetQuality?.toDomain(),
)

/**
 * Preparing 里的兑换：本地 / 已就绪的源原样返回，远端源按当前画质兑换播放地址（[PlaybackState.Preparing.skipLocal]
 * 时不并入本地缓存）。
 */
internal suspend fun resolveResult(
    machine: PlaybackStateMachine,
    state: ChangeableState<PlaybackState.Preparing>,
): PlaybackStateMachine.PreparedResolveOutcome {
    // The snapshot supplies the preparation, quality and flags.
    val preparing = state.snapshot
    // A Ready preparation is returned as it is, without a call. A Remote one is exchanged at the
    // current quality, honouring forceResolve, and local cache is allowed unless skipLocal is set.
    val result = when (val preparation = preparing.preparation) {
        is PreparedPlaySource.Ready -> Either.Right(preparation.source)
        is PreparedPlaySource.Remote -> machine.resolvePlaySourceUseCase.resolvePrepared(
            source = preparation,
            catalog = machine.domainCatalog,
            key = preparing.selection.toEpisodeKey(machine.videoId),
            quality = preparing.currentQuality?.toDomain(),
            forceRefresh = preparing.forceResolve,
            allowLocal = !preparing.skipLocal,
        )
    }
    // The outcome also carries the preparation and the token-refresh flag read from the same
    // snapshot.
    return PlaybackStateMachine.PreparedResolveOutcome(
        result = result,
        preparation = preparing.preparation,
        exchangeTokenRefreshed = preparing.exchangeTokenRefreshed,
    )
}

/** 同一资源已续期过一次：再被拒就不再续期。 */
internal fun sameResourceRenewCapped(renewal: Pair<String?, Int>?, resourceKey: String?): Boolean =
    renewal != null && resourceKey != null && renewal.first == resourceKey && renewal.second >= 1

/** 续期之后的记录：同一资源次数加一，换了资源从一开始；不知道资源 key 时不记。 */
internal fun afterRenew(renewal: Pair<String?, Int>?, resourceKey: String?): Pair<String?, Int>? = when {
    // With no known resource key the renewal record is dropped. sameResourceRenewCapped then never
    // caps.
    resourceKey == null -> null
    // The same resource counts up, for example ("a",1) to ("a",2). A new resource starts at
    // ("b",1). A count of 1 or more for the same key makes sameResourceRenewCapped true.
    renewal?.first == resourceKey -> renewal.copy(second = renewal.second + 1)
    else -> resourceKey to 1
}

/** 源被拒时是否续期：上次续期的检查点之后有了进展（或还没续期过）才续，免得在同一处反复续期。 */
internal fun shouldRenewRejectedSource(checkpointMs: Long?, resumePositionMs: Long): Boolean =
    checkpointMs == null || resumePositionMs > checkpointMs

/**
 * 云点播就地回退：当前是云点播、有备用直链、所选档的地址未过期且兑换未超过 [overrideTtlMs] 时，
 * 改用备用直链；否则为 null。
 */
internal fun cloudVodInPlaceFallbackOrNull(
    playing: PlaybackState.Playing,
    nowMs: Long,
    overrideTtlMs: Long,
): Playable.Remote? {
    // Only a cloud-VOD playable has a fallback.
    val cloudVod = playing.currentPlayable as? Playable.CloudVod ?: return null
    // A blank fallback URL cannot be played.
    if (cloudVod.fallbackUrl.isBlank()) return null
    // The selected option decides expiry and age.
    val option = playing.selectedQuality
    // If the option's address has expired, no fallback is given.
    if (option.isRemoteUrlExpiredAt(nowMs)) return null
    // The exchange time may be null.
    val exchangedAt = option.exchangedAtEpochMs
    // A null exchange time skips the age check. For example, with a TTL of 60 000 ms an exchange
    // 70 s old gives null.
    if (exchangedAt != null && nowMs - exchangedAt >= overrideTtlMs) return null
    // Plays the fallback URL with its own headers as a plain remote source.
    return Playable.Remote(cloudVod.fallbackUrl, cloudVod.fallbackHeaders)
}
