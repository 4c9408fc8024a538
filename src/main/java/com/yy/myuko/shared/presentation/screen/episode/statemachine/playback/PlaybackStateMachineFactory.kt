package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import arrow.core.Either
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
import org.tallator.mediamp.features.AspectRatioMode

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
    internal val userQualityPickCounter = MutableStateFlow(0)

    /** 已做过慢起播降档的集（decodeRetryKey）。 */
    internal val slowStartDowngradedEpisodes = MutableStateFlow<Set<String>>(emptySet())

    /** 已做过软解重试的集（decodeRetryKey）。 */
    internal val softwareDecodeRetriedEpisodes = MutableStateFlow<Set<String>>(emptySet())

    /** 慢起播降档前后的画质（用于之后回升）。 */
    internal val slowStartReturnQuality = MutableStateFlow<Pair<VideoQualityUi, VideoQualityUi>?>(null)

    /** 预载换集闸的结果：广告令牌与签名；[outcome] 为闸的放行方式。 */
    data class GateResult(
        val adToken: String?,
        val adSignature: String?,
        val outcome: String = if (adToken != null || adSignature != null) "ad" else "clear",
    ) {
        companion object {
            /** 等闸到总上限仍未放行：不带凭据放行。 */
            val capTimedOut = GateResult(adToken = null, adSignature = null, outcome = "cap_timed_out")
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
        data class Hit(val started: PlaybackState.Playing, val deferredExchange: DeferredFormalExchange?) : PreloadSwitch
        data object PrefetchCandidate : PreloadSwitch
        data class Miss(val gate: PreGrantedAdGate?) : PreloadSwitch
    }

    /** 预取结果与闸并行后的结论：复用预取兑换的源，或带凭据重取。 */
    sealed interface PrefetchGate {
        data class Reuse(val source: ResolvedPlaySource, val quality: VideoQualityUi) : PrefetchGate
        data class Refetch(val adGate: PreGrantedAdGate, val prepared: PreparedPlaySource.Remote?) : PrefetchGate
    }

    /** Preparing 里一次解析的结果。 */
    data class PreparedResolveOutcome(val result: Either<PlaybackError, ResolvedPlaySource>)

    companion object {
        val Logger: Logger = logger("PlaybackStateMachine")
        val SwitchRaceLogger: Logger = logger("PlaybackSwitchRace")
        val SwitchFixLogger: Logger = logger("PlaybackSwitchFix")

        /** 换画质失败、保持原画质时的提示。 */
        fun qualitySwitchFailedToast(keptQualityLabel: String): String = "切换失败，已为您保持$keptQualityLabel"

        /** [qualitySwitchResolveFailureToast] 可能给出的全部文案（提示去重时原样放行）。 */
        val qualitySwitchResolveFailureToasts: Set<String> = setOf("网络不可用，切换失败", "切换失败，请稍后重试")

        fun isQualityUpgrade(from: VideoQualityUi, to: VideoQualityUi): Boolean = to.toDomain().rank > from.toDomain().rank

        fun isQualityDowngrade(from: VideoQualityUi, to: VideoQualityUi): Boolean = to.toDomain().rank < from.toDomain().rank

        /** 升画质时允许等待新档进度的上限：快网短、慢网长。 */
        fun qualitySwitchUpgradeProgressCapMs(fastNetwork: Boolean): Long = if (fastNetwork) 12_000L else 20_000L

        internal fun resolvePreloadedSwitchMiss(
            actionTag: String,
            episodeName: String,
            reason: String,
            gate: PreGrantedAdGate? = null,
        ): PreloadSwitch.Miss {
            SwitchRaceLogger.d { "PlaybackSM: $actionTag → preload miss for $episodeName reason=$reason" }
            return PreloadSwitch.Miss(gate)
        }
    }
}
