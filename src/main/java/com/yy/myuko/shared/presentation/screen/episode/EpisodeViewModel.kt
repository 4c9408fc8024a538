package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.viewModelScope
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxBuilder
import com.yy.myuko.core.platform.Platform
import com.yy.myuko.core.platform.currentPlatform
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.system.launchInBackground
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.feature.danmaku.api.DanmakuLocation
import com.yy.myuko.feature.videoplayer.orchestrator.DefaultPlayerOrchestrator
import com.yy.myuko.feature.videoplayer.orchestrator.PlayerOrchestrator
import com.yy.myuko.feature.videoplayer.player.MediampPlayerPool
import com.yy.myuko.feature.videoplayer.player.SlowBlockLedger
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.feature.videoplayer.ui.pip.PipAspectRatio
import com.yy.myuko.feature.videoplayer.ui.pip.PipPageLifecycle
import com.yy.myuko.core.system.lifecycle.ForegroundHostActivity
import com.yy.myuko.feature.videoplayer.ui.progress.ProgressSeekCommit
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.usecase.ObserveLoginStateUseCase
import com.yy.myuko.shared.domain.membership.usecase.ObserveMembershipEntitlementChangesUseCase
import com.yy.myuko.shared.domain.cast.CastPlaybackReturn
import com.yy.myuko.shared.domain.cast.CastPlaybackSession
import com.yy.myuko.shared.domain.cast.CastSessionSnapshot
import com.yy.myuko.shared.domain.danmaku.model.Danmaku
import com.yy.myuko.shared.domain.danmaku.model.DanmakuType
import com.yy.myuko.shared.domain.danmaku.usecase.CheckDanmakuCoinUseCase
import com.yy.myuko.shared.domain.danmaku.usecase.GetDanmakuConfigUseCase
import com.yy.myuko.shared.domain.danmaku.usecase.GetDanmakuListUseCase
import com.yy.myuko.shared.domain.danmaku.usecase.SendDanmakuUseCase
import com.yy.myuko.shared.domain.danmaku.usecase.UpdateDanmakuBlockedWordsUseCase
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.episode.usecase.GetEpisodeItemEngagementUseCase
import com.yy.myuko.shared.domain.engagement.usecase.GetVideoDetailEngagementUseCase
import com.yy.myuko.shared.domain.episode.usecase.ToggleEpisodeItemLikeUseCase
import com.yy.myuko.shared.domain.episode.usecase.ToggleLikeUseCase
import com.yy.myuko.shared.domain.favorite.FavoriteSyncCoordinator
import com.yy.myuko.shared.domain.favorite.usecase.GetFavoriteStatusUseCase
import com.yy.myuko.shared.domain.favorite.usecase.ToggleFavoriteUseCase
import com.yy.myuko.shared.domain.home.usecase.GetRecommendationsUseCase
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.domain.login.LoginOverlay
import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticContext
import com.yy.myuko.shared.domain.playback.usecase.LoadInitialPlayerSourcesUseCase
import com.yy.myuko.shared.domain.playback.usecase.PreparedPlaySource
import com.yy.myuko.shared.domain.playback.usecase.ResolvePlaySourceUseCase
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkDiagnostics
import com.yy.myuko.shared.domain.playback.AutoQualityConfigRepository
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.decodeCapability
import com.yy.myuko.shared.domain.playback.usecase.LoadPlayerSourcesUseCase
import com.yy.myuko.shared.domain.playback.usecase.RememberPlayerSelectionUseCase
import com.yy.myuko.shared.domain.playback.usecase.ReportPlaybackDiagnosticUseCase
import com.yy.myuko.shared.domain.playback.usecase.WatchDurationTracker
import com.yy.myuko.shared.domain.report.BlockedAuthorRemote
import com.yy.myuko.shared.domain.report.ContentReportResult
import com.yy.myuko.shared.domain.report.BlockedAuthorStore
import com.yy.myuko.shared.domain.video.VideoRepository
import com.yy.myuko.shared.domain.video.usecase.LoadVideoDetailWithPlayersUseCase
import com.yy.myuko.shared.domain.video.usecase.RefreshVideoDetailScoreUseCase
import com.yy.myuko.shared.domain.video.usecase.ResolveVideoStyleTagsUseCase
import com.yy.myuko.shared.presentation.report.AccountSessionTracker
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSkinOption
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerTipController
import com.yy.myuko.shared.presentation.screen.episode.danmaku.filter.DanmakuBlockRemoteSync
import com.yy.myuko.feature.danmaku.emote.DanmakuEmoteSet
import com.yy.myuko.shared.presentation.screen.episode.danmaku.EpisodeDanmakuFeatures
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.DanmakuAdLoader
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.DanmakuAdPlayout
import com.yy.myuko.shared.presentation.screen.episode.danmaku.emote.DanmakuEmoteSwitch
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuHostPool
import com.yy.myuko.shared.presentation.screen.episode.danmaku.pipeline.DanmakuFirstFrameGate
import com.yy.myuko.shared.presentation.screen.episode.danmaku.skin.DanmakuSkinSendGuard
import com.yy.myuko.shared.presentation.screen.episode.danmaku.skin.SentDanmakuSkinStore
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import com.yy.myuko.shared.data.behavior.BehaviorTracker
import com.yy.myuko.shared.presentation.screen.episode.diagnostic.PlaybackDiagnosticCoordinator
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import com.yy.myuko.shared.presentation.screen.episode.preload.PreloadEntry
import com.yy.myuko.shared.presentation.screen.episode.season.seasonSwitchLoadOrNull
import com.yy.myuko.shared.presentation.screen.episode.sleeptimer.SleepTimerController
import com.yy.myuko.shared.presentation.screen.episode.statemachine.installDetailNetworkRecoveryRetry
import com.yy.myuko.shared.presentation.screen.episode.statemachine.installDetailPullRefresh
import com.yy.myuko.shared.presentation.screen.episode.statemachine.installRecommendationsLoad
import com.yy.myuko.shared.presentation.screen.episode.statemachine.installVideoDetailScoreRefresh
import com.yy.myuko.shared.presentation.screen.episode.statemachine.launchRemoteDetailMerge
import com.yy.myuko.shared.presentation.screen.episode.statemachine.startPlayCatalogLoadingForActive
import com.yy.myuko.shared.presentation.screen.episode.statemachine.startVideoDetailLoadingForActive
import com.yy.myuko.shared.presentation.screen.episode.statemachine.screenmode.ScreenModeEffect
import com.yy.myuko.shared.presentation.screen.episode.statemachine.screenmode.startScreenModeStateMachine
import com.yy.myuko.shared.presentation.screen.episode.statemachine.skip.startSkipStateMachineForActive
import com.yy.myuko.shared.presentation.screen.episode.player.togglePauseByUser
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.SlowStartStepLedger
import com.yy.myuko.shared.presentation.screen.main.home.mapper.toFilmUiModel
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.slowStartKeyOfEpisodeTag
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.startPlaybackStateMachineForActive
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.mergePlaybackAccessRevalidationEvents
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.RecoveryPositionTracker
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.BindErrorReplayTracker
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.ClaimablePlayerState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.DecoderReclaimBudget
import kotlinx.coroutines.flow.flatMapLatest
import com.yy.myuko.shared.presentation.ad.RewardedAdOverlay
import com.yy.myuko.shared.presentation.component.adfree.AdFreeIncentiveOverlay
import com.yy.myuko.shared.presentation.screen.episode.statemachine.installAdGatePlaybackCoordinator
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.startDanmakuStateMachineForActive
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.ResolveTerminalRetryQuota
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.feature.videoplayer.player.SeekConfirmationResult
import com.yy.myuko.feature.videoplayer.player.PlayerStaleRequestErrorAware
import com.yy.myuko.feature.videoplayer.player.PlayerLoadFailureAware
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.openani.mediamp.MediampPlayer
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.CodecUnsupportedDebug
import java.util.Collections
import java.util.WeakHashMap
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import org.openani.mediamp.PlaybackState as MediampPlaybackState

/** Whether an episode view model has been built in this process; the screen splits its first frames until then. */
object EpisodeViewModelWarmth {
    @Volatile
    var constructed: Boolean = false
}

/** Player states a codec-unsupported injection without delay fires on: the playback is under way. */
internal val CODEC_UNSUPPORTED_DEBUG_STATES = setOf(MediampPlaybackState.PLAYING, MediampPlaybackState.PAUSED_BUFFERING)

/**
 * The episode page's view model: one [EpisodeState] machine (Idle until the route dispatches
 * [EpisodeAction.Load], then Active for that video) plus the players, preload cache and session
 * ledgers the handlers in this package work on.
 */
class EpisodeViewModel :
    StateMachineMviViewModel<EpisodeState, EpisodeAction, EpisodeEffect>(EpisodeState.Idle(isCastAvailable = currentPlatform() is Platform.Mobile), "EpisodeViewModel"),
    KoinComponent {

    private val ctorSegments = EpisodeVmCtorSegments()

    internal val observeLoginStateUseCase: ObserveLoginStateUseCase by inject()
    internal val loginOverlay: LoginOverlay by inject()
    internal val blockedAuthorStore: BlockedAuthorStore by inject()
    private val toggleLikeUseCase: ToggleLikeUseCase by inject()
    private val toggleEpisodeItemLikeUseCase: ToggleEpisodeItemLikeUseCase by inject()
    private val toggleFavoriteUseCase: ToggleFavoriteUseCase by inject()
    private val getFavoriteStatusUseCase: GetFavoriteStatusUseCase by inject()
    private val getRecommendationsUseCase: GetRecommendationsUseCase by inject()
    internal val getEpisodeItemEngagementUseCase: GetEpisodeItemEngagementUseCase by inject()
    internal val getVideoDetailEngagementUseCase: GetVideoDetailEngagementUseCase by inject()
    internal val sendDanmakuUseCase: SendDanmakuUseCase by inject()
    internal val checkDanmakuCoinUseCase: CheckDanmakuCoinUseCase by inject()
    internal val getDanmakuListUseCase: GetDanmakuListUseCase by inject()
    internal val castPlaybackSession: CastPlaybackSession by inject()
    private val loadVideoDetailWithPlayersUseCase: LoadVideoDetailWithPlayersUseCase by inject()
    private val loadPlayerSourcesUseCase: LoadPlayerSourcesUseCase by inject()
    private val loadInitialPlayerSourcesUseCase: LoadInitialPlayerSourcesUseCase by inject()
    private val rememberPlayerSelectionUseCase: RememberPlayerSelectionUseCase by inject()
    private val videoRepository: VideoRepository by inject()
    private val refreshVideoDetailScoreUseCase: RefreshVideoDetailScoreUseCase by inject()
    internal val resolveVideoStyleTagsUseCase: ResolveVideoStyleTagsUseCase by inject()

    /** The cast session's snapshot: connection, queue and what the TV plays. */
    val castSessionSnapshot: StateFlow<CastSessionSnapshot> get() = castPlaybackSession.snapshot

    /** Tips shown inside the player. */
    internal val playerTips = PlayerTipController()

    /** Software-decode switch tips already shown, by source and episode. */
    internal val softwareDecodeSwitchTips = SoftwareDecodeSwitchTipDedupe()

    /** Software-decode retries the playback machine made over the decode cap, whose tip says so. */
    internal val softwareDecodeOverCapTips = SoftwareDecodeOverCapTipMarks()

    /** The sleep timer the more-settings panel arms; the page pauses playback when it runs out. */
    val sleepTimer = SleepTimerController(viewModelScope)

    /** Toasts shown over the page. */
    internal val pageToaster: Toaster = Toaster

    /**
     * The login session that danmaku and report requests started in; late answers of an old session are dropped. It starts
     * as a guest's, so that a signed-in start reaches the danmaku state as a session change when the login state is first read.
     */
    internal val accountSessionTracker = AccountSessionTracker(LoginState.LoggedOut)

    val loginState get() = observeLoginStateUseCase()

    init {
        ctorSegments.mark("deps")
    }

    /** Players per episode tag; the first one is the placeholder bound before any episode plays. */
    internal val playerPool = MediampPlayerPool { get<MediampPlayer> { parametersOf(viewModelScope.coroutineContext) } }

    private val placeholderPlayer: MediampPlayer = playerPool.acquire(PLACEHOLDER_TAG).also(::markPlaceholderPlayer)

    /** The episodes' player slots: the active one and the warm ones it demoted (positions are reported by the playback machine). */
    internal val orchestrator: PlayerOrchestrator = DefaultPlayerOrchestrator(viewModelScope, playerPool, get()) { tag, positionMs ->
        playbackLogger.d { "event=slot_demoted tag=${tag.value} positionMs=$positionMs" }
    }

    /** The bind host's pre-mounts of switched-to players. */
    internal val bindHostMount = BindHostMount()

    /** The standby player a quality relay mounts on the bind host ([QualityRelayPorts.mount]); empty when none. */
    private val _qualityRelayPlayers = MutableStateFlow<List<MediampPlayer>>(emptyList())
    val qualityRelayPlayers: StateFlow<List<MediampPlayer>> = _qualityRelayPlayers.asStateFlow()

    /** [QualityRelayPorts.mount] of the page: mounts [player] for the relay, null unmounts. */
    internal fun mountQualityRelayPlayer(player: MediampPlayer?) {
        _qualityRelayPlayers.value = listOfNotNull(player)
    }

    /** Bind failures per player, reported once the player is the active one. */
    internal val pendingBindErrors: MutableMap<MediampPlayer, String> = Collections.synchronizedMap(WeakHashMap())

    /** Positions a recovery resumes from: the player's own, or a user seek it confirmed and has not reported yet. */
    internal val recoveryPositions = RecoveryPositionTracker()

    /** The episode tag and position of the last intro/outro skip seek whose confirmation timed out. */
    @Volatile
    internal var skipSeekConfirmTimedOut: Pair<String, Long>? = null

    /** The page's full-screen ads, and the ad-free prompt shown after the interstitial. */
    internal val adOverlay: RewardedAdOverlay by inject()
    internal val adFreeIncentiveOverlay: AdFreeIncentiveOverlay by inject()

    /** Holds playback while the ad-free prompt is open. */
    internal val incentivePromptHold = IncentivePromptPlaybackHold()

    /** Holds a playback that starts while the app is in the background, until it is back in front. */
    internal val foregroundPlaybackHold = ForegroundPlaybackHold()

    /** The one soft retry an error page of an episode gets. */
    internal val resolveTerminalRetryQuota = ResolveTerminalRetryQuota<EpisodeSelection>()

    /** Each player error is evaluated once. */
    internal val bindErrorTracker = BindErrorReplayTracker()

    /** Retries of decoder resource failures per episode. */
    internal val decoderReclaimBudget = DecoderReclaimBudget()

    /** Whether a player's end of stream is the episode's real end. */
    internal val nearEndFinishGuard = NearEndFinishGuard()

    /** Behaviour events of playback; null when none is registered. */
    internal val behaviorTracker: BehaviorTracker? get() = getKoin().getOrNull()

    /** A state the active player reached, for the error handler. */
    data class PlayerErrorEntry(
        val player: MediampPlayer,
        val playerState: MediampPlaybackState,
        val claimablePlayerState: ClaimablePlayerState,
        val isStalledSafetyError: Boolean,
    )

    internal val _activePlayerSession = MutableStateFlow(ActivePlayerSession(PLACEHOLDER_TAG, 0L, null, placeholderPlayer))

    internal val _activePlayer = MutableStateFlow(placeholderPlayer)

    /** The player the page shows. */
    val activePlayer: StateFlow<MediampPlayer> = _activePlayer.asStateFlow()

    /** Episode number of the active player's tag; null while the placeholder is bound. */
    val activeEpisodeNum: StateFlow<Int?> = _activePlayerSession
        .map { it.episodeTag.substringBefore(':', "").toIntOrNull() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Tag of the episode a switch is heading to, null when none is under way. */
    internal val switchingToTag = MutableStateFlow<String?>(null)

    /** True while the outgoing episode's last frame covers the player during a switch. */
    internal val _episodeSwitchCoverHeld = MutableStateFlow(false)
    val episodeSwitchCoverHeld: StateFlow<Boolean> = _episodeSwitchCoverHeld.asStateFlow()

    /** Arming of the debug codec-unsupported injection ([CodecUnsupportedDebug]); null while it is off. */
    internal var codecUnsupportedArming: CodecUnsupportedDebug.Arming? = null

    /** Playing time counted toward a delayed codec-unsupported injection. */
    internal var codecUnsupportedDelayClock = CodecUnsupportedDebug.DelayClock()

    /** Origin the delay clock reads its milliseconds from. */
    internal val codecUnsupportedClockOrigin: TimeMark = TimeSource.Monotonic.markNow()

    /** Playback generation the codec-unsupported injection last fired for. */
    internal var codecUnsupportedInjectedGeneration: Long? = null

    /** Guards [preloadCache]. */
    internal val cacheLock = Any()

    /** Preloaded neighbour episodes by episode tag; read and written under [cacheLock] only. */
    internal val preloadCache = LinkedHashMap<String, PreloadEntry>()

    /** Danmaku lists fetched per episode and account session; read and written under [cacheLock] only. */
    internal val danmakuCache = LinkedHashMap<DanmakuCacheKey, List<Danmaku>>()

    /** Full adjacent preloads under way, by episode tag, until their preload job ends. */
    internal val preloadsInFlight = PreloadInFlightTracker { currentTimeMillis() }

    /** The prepared qualities of preload-resolved neighbours by tag, with the stable key of the playable resolved; under [cacheLock] only. */
    internal val prefetchedQualities = LinkedHashMap<String, Pair<String, PreparedPlaySource>>()

    /** Quality lists prefetched for neighbours whose address was not resolved; under [cacheLock] only. */
    internal val qualitiesOnlyPrefetch = LinkedHashMap<EpisodeSelection, PreparedPlaySource.Remote>()

    /** The adjacent resolves under way, one per episode tag. */
    internal val adjacentResolveFlights = AdjacentResolveFlights()

    /** Whether the last adjacent preload run was cross-form (outside the full-screen pager). */
    internal var lastPreloadIdentityCrossForm: Boolean = false

    /** Direction of the last episode switch, and the episode index the last adjacent preload ran around. */
    internal var lastEpisodeSwitchDirection: EpisodeSwitchDirection? = null
    internal var adjacentPreloadAnchorIndex: Int? = null

    /** The near-end refetch of the next episode runs once per episode. */
    internal val nearEndRefetchGuard = NearEndRefetchGuard()

    internal val resolvePlaySourceUseCase: ResolvePlaySourceUseCase by inject()

    /** The player a source is being bound to right now; null between binds. */
    @Volatile
    internal var bindingPlayer: MediampPlayer? = null

    /** Tags of the preloads stopped to yield memory; the next adjacent preload loads them again. */
    internal val backgroundYieldedPreloadTags: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /** Holds danmaku loading back until an episode's first frame, once per episode and within its budget. */
    internal val danmakuFirstFrameGate = DanmakuFirstFrameGate(timeoutMs = 1_500L)

    /** Drops the cached danmaku lists of the current account session, so the next load fetches them again. */
    internal fun dropCurrentSessionDanmakuCache() {
        val session = accountSessionTracker.snapshot()
        synchronized(cacheLock) { danmakuCache.keys.removeAll { it.accountSession == session } }
    }

    /** Optimistic like and favorite writes of this page. */
    internal val engagementToggles = EpisodeEngagementToggles(
        flipVideoLike = { toggleLikeUseCase(it) },
        readVideoLike = { toggleLikeUseCase.isLiked(it) },
        flipEpisodeItemLike = { videoId, episodeNum, playerCode -> toggleEpisodeItemLikeUseCase(videoId, episodeNum, playerCode) },
        readEpisodeItemLike = { videoId, episodeNum -> toggleEpisodeItemLikeUseCase.isLiked(videoId, episodeNum) },
        setFavorite = { videoId, favorite, favoriteId -> toggleFavoriteUseCase(videoId, favorite, favoriteId) },
        readFavorite = { getFavoriteStatusUseCase(it) },
        log = { message -> logger.i { message } },
    )

    internal val slowBlockLedger = SlowBlockLedger()
    internal val slowStartStepLedger = SlowStartStepLedger()
    internal val offscreenReclaim = OffscreenReclaimLedger()
    internal val pipPageLifecycle = PipPageLifecycle()
    val fastSkipLockState = PlayerFastSkipLockState()

    /** One danmaku send at a time; a send while one is in flight is dropped. */
    internal val danmakuSendMutex = Mutex()

    /** The picked skin goes out only while the user holds it; a skin the server refused is told in the player. */
    internal val danmakuSkinSendGuard = DanmakuSkinSendGuard(
        hasBenefit = { key -> getKoin().getOrNull<BenefitRepository>()?.gate?.hasBenefit(key) ?: false },
        onSkinRefused = { message -> playerTips.showDanmakuTip(message) },
    )

    /** The effect skins this user sent with, put back on their own danmaku when the list loads. */
    internal val sentDanmakuSkinStore = SentDanmakuSkinStore()

    /** A danmaku whose effect skin the server refused goes out again without it. */
    internal fun sendFallback() {
        logger.i { "dmSend effect skin refused, sending without skin" }
    }

    internal val watchDurationLock = Any()
    internal var watchDurationTracker: WatchDurationTracker? = WatchDurationTracker()
    internal var watchSessionId: String = ""
    internal var watchSessionVideoId: String? = null

    internal fun newWatchSessionId(): String = watchDurationTracker?.newSessionId().orEmpty()

    /** The detail page's ad-free incentive gate, cancelled when the detail turns out unplayable. */
    internal var adFreeIncentiveJob: Job? = null

    internal var castResumeStartPositionMillis: Long? = null

    /** The cast's hand-back to the phone this page took and has not applied to local playback yet. */
    internal var pendingCastPlaybackReturn: CastPlaybackReturn? = null

    /** Cast exits the user started on this page and still under way. */
    internal val castExitOnPageInFlight = MutableStateFlow(0)

    /** The episode the sleep timer stopped: it stays paused when the page takes it up again. */
    internal val sleepTimerReturnHold = SleepTimerReturnHold()

    /** The stalls of the playing episode that the stall prompt counts. */
    internal val stallPromptTracker = StallPromptTracker()

    /** Opens the remote of the cast session that already plays this video; the running session needs no new media. */
    internal fun navigateBackToCastRemote() {
        poseEffect(EpisodeEffect.NavigateToCast(sessionId = watchSessionId, videoUrl = ""))
    }

    /** Diagnostic sessions of this page's playback attempts, reported for the video and line shown. */
    internal val playbackDiagnosticCoordinator = PlaybackDiagnosticCoordinator(
        currentContext = {
            (state.value as? EpisodeState.Active)?.let { active ->
                active.selection?.let { PlaybackDiagnosticContext(active.videoId, it.playerCode, it.episodeName) }
            }
        },
        report = { report ->
            getKoin().getOrNull<ReportPlaybackDiagnosticUseCase>()?.let { reportUseCase ->
                launchInBackground { reportUseCase(report) }
            }
        },
    )

    /** Runs [command] on the active player. */
    internal fun executePlatform(command: PlaybackPlatformCommand) {
        when (command) {
            PlaybackPlatformCommand.PrepareCodecLineSwitch -> {
                playbackLogger.i { "event=prepare_codec_line_switch tag=${_activePlayerSession.value.episodeTag}" }
                _activePlayer.value.pause()
            }
        }
    }

    /** Video id of the last Load the route dispatched, set before the action so the screen sees it at once. */
    var dispatchedRouteLoadVideoId: String? = null

    /** The danmaku render hosts of this page, one per episode tag. */
    internal val danmakuHostPool = EpisodeDanmakuHostPool()

    /** Hands out the current episode's danmaku ads as playback passes them. */
    val danmakuAdPlayout = DanmakuAdPlayout()

    /** Resolves each episode's danmaku ads once, for the danmaku machine. */
    internal val danmakuAdLoader = DanmakuAdLoader()

    /** The segment fetches of the segmented danmaku load under way. */
    internal val danmakuSegmentFlights = DanmakuSegmentFlights()

    /** The emotes a sent danmaku may carry; null while sending emotes is off. */
    val danmakuSendEmoteSet: StateFlow<DanmakuEmoteSet?> =
        MutableStateFlow(EpisodeDanmakuFeatures.emoteSet.takeIf { DanmakuEmoteSwitch.resolve(override = null, config = null).send })
            .asStateFlow()

    /** The skins the danmaku send panel offers; null while there is nothing to tell ownership by. */
    val danmakuSendSkinOptions: StateFlow<List<DanmakuSkinOption>?> =
        danmakuSendSkinOptionsOf(getKoin().getOrNull<BenefitRepository>(), viewModelScope)

    /** The last in-place renewal of a rejected source ([renewPlaybackSource]); a second one of the same playback waits out its cooldown. */
    @Volatile
    internal var sourceRenewalCooldown: SourceRenewalCooldown? = null

    /** Where a resume snapped the player to; reports of that playback are held until the player reaches it. */
    @Volatile
    internal var resumeSnapFloor: ResumeSnapFloor? = null

    init {
        ctorSegments.mark("fields")
    }

    /** Binds [player] as the active one for [episodeTag] and returns the new playback generation. */
    internal fun setActivePlayerSession(episodeTag: String, player: MediampPlayer, playbackReset: Boolean = false): Long {
        val previous = _activePlayerSession.value
        val generation = previous.playbackGeneration + 1
        _activePlayerSession.value = ActivePlayerSession(
            episodeTag = episodeTag,
            playbackGeneration = generation,
            playableKey = if (playbackReset || previous.episodeTag != episodeTag) null else previous.playableKey,
            player = player,
            watchSession = previous.watchSession,
        )
        _activePlayer.value = player
        return generation
    }

    /** True when [session] plays the episode and generation [playback] stands for. */
    internal fun isBoundToPlayback(session: ActivePlayerSession, playback: PlaybackState.Playing): Boolean =
        session.playbackGeneration == playback.playbackGeneration &&
            session.episodeTag == episodeTag(playback.selection.episodeName, playback.selection.episodeNum)

    /** True when [player] is the active one and bound to [playback]; events of any other player are stale. */
    internal fun isPlayerBoundToPlayback(player: MediampPlayer, playback: PlaybackState.Playing): Boolean {
        val session = _activePlayerSession.value
        return session.player === player && isBoundToPlayback(session, playback)
    }

    /** The episode [player] plays while it is the active one; null for any other player or before an episode is chosen. */
    internal fun activeEpisodeKeyForPlayerOrNull(player: MediampPlayer): EpisodeKey? {
        if (_activePlayerSession.value.player !== player) return null
        val active = state.value as? EpisodeState.Active ?: return null
        return active.selection?.toEpisodeKey(active.videoId)
    }

    /** True while a pre-roll ad gate holds playback. */
    internal val _preRollGateActive = MutableStateFlow(false)
    val preRollGateActive: StateFlow<Boolean> = _preRollGateActive.asStateFlow()

    /** Tag of the episode whose intro skip seek is under way; null when none. */
    internal val _introSkipSeekingTag = MutableStateFlow<String?>(null)
    val introSkipSeekingTag: StateFlow<String?> = _introSkipSeekingTag.asStateFlow()

    /** Tag of the episode whose prefetched warm start waits for its gate; null when none. */
    internal val _prefetchWarmGatedTag = MutableStateFlow<String?>(null)
    val prefetchWarmGatedTag: StateFlow<String?> = _prefetchWarmGatedTag.asStateFlow()

    /** The automatic quality's config section; null when none is registered. */
    private val autoQualityConfig: AutoQualityConfigRepository? get() = getKoin().getOrNull()

    /** The automatic quality of the playing episode (the quality menu's "auto"). */
    internal val autoQuality = AutoQualityWiring(::decodeCapability) { autoQualityConfig?.current()?.sameEpisodeReexchangeFree == true }

    /** Whether the app is in the foreground, marked by the page before it dispatches the change. */
    @Volatile
    internal var isAppForeground: Boolean = true
        private set

    fun markAppForegroundNow(foreground: Boolean) {
        isAppForeground = foreground
        autoQuality.appForeground.value = foreground
    }

    /** A downloaded episode can go on online when the video is still on the site and its line is served online. */
    internal fun canSwitchLocalPlaybackOnline(active: EpisodeState.Active, selection: EpisodeSelection): Boolean {
        val detail = active.videoDetailData ?: return false
        return !active.isDetailRemoved &&
            selection.playerCode in detail.availablePlayerCodes &&
            selection.playerCode !in detail.localOnlyPlayerCodes
    }

    /** Position of the active player. */
    internal fun currentPositionMs(): Long = _activePlayer.value.getCurrentPositionMillis()

    /** Where [player] should resume: its own position while it is still the one [session] binds, else the active player's. */
    internal fun resumePositionMs(player: MediampPlayer, session: ActivePlayerSession? = null): Long =
        if (session == null || session.player === player) player.getCurrentPositionMillis() else currentPositionMs()

    /** True until the playing episode's watch history has been looked up (any state before Playing, or Playing still resolving it). */
    internal fun historyNotResolvedYet(playback: PlaybackState): Boolean =
        (playback as? PlaybackState.Playing)?.continueWatchingResolution?.let { it is ContinueWatchingResolution.Resolving } ?: true

    /** The position a line switch resumes at: the playing episode's current position; null when nothing plays. */
    internal fun sampleLineSwitchResumePositionMs(snapshot: EpisodeState.Active): Long? =
        (snapshot.playback as? PlaybackState.Playing)?.let { currentPositionMs() }?.takeIf { it > 0L }

    /** Tells the danmaku layer to drop the pinned danmaku of the current episode. */
    internal fun poseClearPinnedDanmaku(state: EpisodeState) {
        state.selection?.let { poseEffect(EpisodeEffect.ClearPinnedDanmaku(it.episodeName, it.episodeNum)) }
    }

    /** The key the slow-start ledgers keep an episode under. */
    internal fun slowStartEpisodeKey(selection: EpisodeSelection): String =
        slowStartKeyOfEpisodeTag(episodeTag(selection.episodeName, selection.episodeNum))

    /** The signed-in account of the current session; blank for a guest. */
    internal fun currentAccountId(): String = accountSessionTracker.snapshot().accountId

    /** The server side of the blocked-author list; null when none is registered. */
    internal val blockedAuthorRemote: BlockedAuthorRemote? = getKoin().getOrNull()

    /** One block upload per author at a time, and the unblocks that wait on it. */
    internal val danmakuBlockRemoteSync = DanmakuBlockRemoteSync()

    /** True, with the login prompt shown, when [operation] needs a signed-in account and there is none. */
    internal fun guardGuestLoginRequired(operation: String, isLoggedIn: Boolean): Boolean {
        if (isLoggedIn) return false
        logger.i { "event=guest_login_required op=$operation" }
        loginOverlay.show(LoginEvent.Generic("登录一下就能用啦～"))
        return true
    }

    /** Drops the danmaku of [authorId] that [accountId] just blocked from the danmaku on screen. */
    internal fun removeDanmakuByAuthor(accountId: String, authorId: String) {
        logger.i { "event=danmaku_remove_by_author account=${accountId.isNotBlank()} author=$authorId" }
        dispatchAction(EpisodeAction.InternalRemoveDanmakuByAuthor(authorId))
    }

    /** Loads the detail's similar titles for [videoId] and dispatches them, or the failure. */
    internal suspend fun reloadRecommendations(videoId: String) {
        fetchDetailRecommendations(getRecommendationsUseCase, videoId).fold(
            ifLeft = { dispatchAction(EpisodeAction.RecommendationsLoadFailed(videoId)) },
            ifRight = { result ->
                dispatchAction(EpisodeAction.SetRecommendations(result.videos.map { it.toFilmUiModel() }, videoId))
            },
        )
    }

    /** Takes a danmaku that [accountId] reported off the screen, and its author's danmaku too when the block went through. */
    internal fun removeReportedDanmaku(accountId: String, result: ContentReportResult, danmakuId: String) {
        dispatchAction(EpisodeAction.InternalRemoveDanmaku(danmakuId))
        if (result.isBlockSucceeded) removeDanmakuByAuthor(accountId, result.blockedUserId)
    }

    /** True when the page plays only downloaded lines, so an interaction that needs the site is dropped. */
    internal fun interceptUnavailableOnlineInteraction(snapshot: EpisodeState, operation: String? = null): Boolean {
        if (!snapshot.isLocalOnlyVideo) return false
        logger.i { "event=local_only_interaction_dropped op=$operation videoId=${(snapshot as? EpisodeState.Active)?.videoId}" }
        return true
    }

    /** The local UI model of a danmaku this user just sent, at the same time and style as sent. */
    internal fun sentDanmakuUiModel(
        id: String,
        content: String,
        timeMs: Long,
        color: String,
        fontSize: Int?,
        type: DanmakuType,
        skinId: String?,
    ): DanmakuUiModel = DanmakuUiModel(
        id = id,
        content = content,
        timeMs = timeMs,
        color = color,
        fontSize = fontSize ?: 25,
        location = when (type) {
            DanmakuType.Scroll -> DanmakuLocation.NORMAL
            DanmakuType.Top -> DanmakuLocation.TOP
            DanmakuType.Bottom -> DanmakuLocation.BOTTOM
        },
        isSelf = true,
        skinId = skinId,
    )

    /** True while the device has a network; assumed online when no monitor is registered. */
    internal val detailNetworkOnline: () -> Boolean = {
        getKoin().getOrNull<DownloadNetworkMonitor>()?.isOnline?.value ?: true
    }

    fun onAction(action: EpisodeAction) = dispatchAction(action)

    fun showToast(message: String) {
        poseEffect(EpisodeEffect.ShowMessage(message, null))
    }

    fun retry() = dispatchAction(EpisodeAction.RetryLoad)

    fun updateAutoEnterPip(screenMode: ScreenMode, enabled: Boolean, aspectRatio: PipAspectRatio?, sourceRect: Rect) {
        dispatchAction(EpisodeAction.SetAutoEnterPip(enabled, aspectRatio, screenMode, sourceRect))
    }

    /** A seek the progress bar committed: dropped when [dropsSeekCommit] says so, else sent as a user seek that settles the bar once done. */
    fun onProgressSeekCommit(
        commit: ProgressSeekCommit,
        playbackState: PlaybackState,
        player: MediampPlayer,
        episodeSwitchPending: Boolean,
    ) {
        val durationMillis = player.mediaProperties.value?.durationMillis ?: 0L
        if (dropsSeekCommit(playbackState, durationMillis, episodeSwitchPending)) {
            commit.settle()
            return
        }
        dispatchAction(EpisodeAction.SeekTo(commit.positionMillis, onFinished = { commit.settle() }))
    }

    private val selectPlayer = EpisodeViewModelSelectPlayer(this)
    private val setAutoPlay = SetAutoPlayReducer()
    private val vipAdQuotaLoaded = EpisodeVipAdQuotaLoadedSpec()
    private val vipAdQuotaLoadFailed = EpisodeVipAdQuotaLoadFailedSpec()
    private val castLoginDismissed = CastLoginDismissedReducer()
    private val castEntry = EpisodeCastEntrySpec(this)
    private val castResolve = EpisodeCastResolveSpec(this)
    private val openDanmakuReport = OpenDanmakuReportHandler(this)
    private val dismissDanmakuReport = DismissDanmakuReportHandler(this)
    private val plusOneFoldDanmaku = PlusOneFoldDanmakuHandler(this)
    private val likeDanmaku = LikeDanmakuHandler(this)
    private val offlineSwitch = EpisodeViewModelOfflineSwitch(this)
    private val codecLineSwitch = EpisodeViewModelCodecLineSwitch(this)
    private val staleBarRefresh = ActiveStaleBarRefreshSpec(this)
    private val playerErrorHandler = ActiveBusinessSpecErrorHandler(this)
    private val activeDanmakuLoad = ActiveDanmakuLoadSpec(this)
    private val activeCrossFormRelease = ActiveCrossFormReleaseSpec(this)

    override val spec: FlowReduxBuilder<EpisodeState, EpisodeAction>.() -> Unit = {
        inState<EpisodeState> {
            startScreenModeStateMachine { effect ->
                poseEffect(
                    when (effect) {
                        is ScreenModeEffect.SetLandscapeMode -> EpisodeEffect.SetLandscapeMode(effect.enabled)
                        is ScreenModeEffect.SetSystemBarsVisible -> EpisodeEffect.SetSystemBarsVisible(effect.visible)
                        ScreenModeEffect.NavigateBack -> EpisodeEffect.NavigateBack
                    },
                )
            }
            onActionEffect<EpisodeAction.NavigateBack> { poseEffect(EpisodeEffect.NavigateBack) }
            onActionEffect<EpisodeAction.ChangeAppForeground> { action -> changeAppForeground(action.foreground) }
        }
        inState<EpisodeState.Idle> {
            on<EpisodeAction.Load> { action -> override { activeFor(this, action) } }
            on<EpisodeAction.InternalDanmakuAccountSessionChanged> { state, action -> idleDanmakuAccountSessionChanged(state, action) }
        }
        inState<EpisodeState.Active> {
            on<EpisodeAction.Load> { action ->
                // The same video loaded again keeps its state; another video starts a fresh Active.
                if (action.videoId == snapshot.videoId) noChange() else override { activeFor(this, action) }
            }
            // The danmaku machine runs on the Active state; each episode chosen loads its danmaku.
            startDanmakuStateMachineForActive(
                onDanmakuEffect = ::onDanmakuEffect,
                loadDanmakuList = { episodeTag, accountSession -> loadDanmakuList(episodeTag, accountSession) },
                persistedSettings = getKoin().getOrNull<GetDanmakuConfigUseCase>()?.invoke() ?: emptyFlow(),
                updateBlockedWordsUseCase = getKoin().getOrNull() ?: UpdateDanmakuBlockedWordsUseCase(),
                blockedAuthorIds = { blockedAuthorStore.snapshot(accountSessionTracker.snapshot().accountId) },
                foldConfig = emptyFlow(),
                adEpisode = danmakuAdLoader.episode,
            )
            // Picture-in-picture runs on the host activity; without one (no Android window) there is none.
            ForegroundHostActivity.current.value?.let { host -> startPipForActive(this@EpisodeViewModel, host) }
            untilIdentityChanges({ active -> active.playback.selection?.let { episodeTag(it.episodeName, it.episodeNum) } }) {
                onEnterEffect { activeDanmakuLoad.invoke(this) }
            }
            // The adjacent preload runs on the active episode's preload inputs; a change of them starts it again.
            untilIdentityChanges({ adjacentPreloadIdentity(it.playback, it.isPreloadEnabled, it.screenMode != ScreenMode.NarrowFull) }) {
                onEnterEffect { activeCrossFormRelease.invoke(this) }
            }
            installRecommendationsLoad(
                loadRecommendations = { videoId -> reloadRecommendations(videoId) },
                isOnlineNow = detailNetworkOnline,
                dispatchAction = ::dispatchAction,
                isOnline = getKoin().getOrNull<DownloadNetworkMonitor>()?.isOnline ?: emptyFlow(),
                appForeground = autoQuality.appForeground,
            )
            // The 片头/尾 machine runs on the Active state: it loads and saves the video's setting and skips on the active player's progress.
            startSkipStateMachineForActive(
                builder = this,
                getSkipConfigurationUseCase = get(),
                saveSkipConfigurationUseCase = get(),
                clearSkipConfigurationUseCase = get(),
                progress = skipPlaybackProgress(),
                onSeekTo = { tag, generation, positionMs -> seekForSkip(tag, generation, positionMs) },
                onMessage = { message -> playerTips.show(message) },
            )
            condition({ it.videoDetail is VideoDetailState.Loading }) {
                startVideoDetailLoadingForActive(loadVideoDetailWithPlayersUseCase) { videoId, loadEpoch, fetchRemote ->
                    viewModelScope.launchRemoteDetailMerge(state, videoId, loadEpoch, fetchRemote, ::dispatchAction)
                }
            }
            condition({ it.playCatalog is PlayCatalogState.Loading }) {
                startPlayCatalogLoadingForActive(
                    loadPlayerSourcesUseCase = loadPlayerSourcesUseCase,
                    loadInitialPlayerSourcesUseCase = loadInitialPlayerSourcesUseCase,
                    onGetCurrentPosition = { withContext(Dispatchers.Main.immediate) { currentPositionMs() } },
                    // A loaded catalog replaces the line the neighbours were resolved on.
                    onRefreshPool = { synchronized(cacheLock) { preloadCache.clear() } },
                    onRememberPlayerSelection = { videoId, playerCode -> rememberPlayerSelectionUseCase(videoId, playerCode) },
                    isNetworkOnline = { detailNetworkOnline() },
                    onCachedPlayerRedirect = { _, redirect, isOnline ->
                        if (!isOnline) {
                            dispatchAction(EpisodeAction.InternalOfflineSwitchToCachedPlayer(redirect.toPlayerCode, redirect.toPlayerName))
                        }
                    },
                    onAutoLineSwitchNext = { playerCode, reason, resumePositionMs, historyLookupSelection ->
                        dispatchAction(EpisodeAction.InternalCodecLineSwitch(playerCode, reason, resumePositionMs, historyLookupSelection))
                    },
                    onLineSwitchFallbackFailed = { message, _ -> playerTips.show(message) },
                    onLineSwitchSucceeded = { switchedTip -> playerTips.show(switchedTip) },
                )
            }
            // The playback machine runs on the loaded catalog: it resolves the episode, its source, and plays it on the pool.
            condition({ it.playCatalog is PlayCatalogState.Success }) {
                startPlaybackStateMachineForActive(
                    resolveInitialSelectionUseCase = get(),
                    resolvePlaySourceUseCase = get(),
                    switchQualityUseCase = get(),
                    reportPlaybackProgressUseCase = get(),
                    resolveContinueWatchingUseCase = get(),
                    playbackDiagnosticSessionStore = get(),
                    getUiCatalog = { it.currentCatalog ?: PlayCatalogUiModel(it.videoId, emptyList(), emptyMap(), emptyList()) },
                    isAppForeground = { isAppForeground },
                    isNetworkOnline = { detailNetworkOnline() },
                    autoQualityCapRank = { autoQualityConfig?.current()?.capRank ?: 1080 },
                    autoQualityEnabled = { autoQualityConfig?.current()?.enabled == true },
                    sameEpisodeReexchangeFree = { autoQualityConfig?.current()?.sameEpisodeReexchangeFree == true },
                    isEpisodeSwitchHeld = { action -> (state.value as? EpisodeState.Active)?.let { isEpisodeSwitchHeldByCastGuard(it, action) } == true },
                    isIdleEpisodeSwitchBeforeGate = { action -> (state.value as? EpisodeState.Active)?.let { isIdleEpisodeTapBeforeGate(it, action) } == true },
                    onPreRollGateActive = { _preRollGateActive.value = it },
                    onPauseAllPlayersExcept = { name, num -> playerPool.pauseAllExcept(episodeTag(name, num)) },
                    onPausePlayer = { name, num -> withContext(Dispatchers.Main.immediate) { playerPool.peek(episodeTag(name, num))?.pause() } },
                    onStopPlayer = { name, num -> withContext(Dispatchers.Main.immediate) { playerPool.peek(episodeTag(name, num))?.stopPlayback() } },
                    onApplyPlayerSettings = { speed, mode -> applyPlayerSettings(_activePlayer.value, speed, mode) },
                    onPlay = { name, num, playable -> withContext(Dispatchers.Main.immediate) { handlePlay(name, num, playable) } },
                    onResumePreloaded = { name, num -> withContext(Dispatchers.Main.immediate) { handleResumePreloaded(name, num) } },
                    // A member-only quality that was refused: the membership exchange, on the quality's level; a guest signs in first.
                    onVipRequired = { quality ->
                        if (!guardGuestLoginRequired("vipQuality guest", accountSessionTracker.snapshot().isLoggedIn)) poseEffect(EpisodeEffect.ShowVipExchange(quality.requiredLevelId))
                    },
                    // A membership gained (or a sign-in) on the page rechecks the quality or episode waiting for it.
                    playbackAccessRevalidationEvents = mergePlaybackAccessRevalidationEvents(get<ObserveMembershipEntitlementChangesUseCase>()(), loginState),
                    getLoadedPlayable = { name, num -> playerPool.getLoadedPlayable(episodeTag(name, num)) },
                    awaitInFlightPreload = { name, num ->
                        preloadsInFlight.awaitLoaded(episodeTag(name, num), ADJACENT_IN_FLIGHT_WAIT_MS) { playerPool.getLoadedPlayable(episodeTag(name, num)) }
                    },
                    awaitAdjacentResolve = { name, num -> adjacentResolveFlights.await(episodeTag(name, num)) },
                    getPrefetchedQualities = { name, num -> prefetchedQualitiesFor(name, num) },
                    getQualitiesOnlyPrefetch = { selection -> qualitiesOnlyPrefetchFor(selection) },
                    getCachedResolvedSource = { name, num ->
                        synchronized(cacheLock) { (preloadCache[episodeTag(name, num)] as? PreloadEntry.Resolved)?.source }
                    },
                    cacheResolvedSource = { name, num, source ->
                        synchronized(cacheLock) { preloadCache[episodeTag(name, num)] = PreloadEntry.Resolved(source) }
                    },
                    onInvalidatePreloadCache = { synchronized(cacheLock) { preloadCache.clear() } },
                    onSkipTo = { positionMs -> _activePlayer.value.seekTo(positionMs) },
                    onContinueWatchingSeek = { request -> seekForContinueWatching(request) },
                    onCoordinatedPlaybackSeek = { request -> seekForCoordinatedRequest(request) },
                    onGetCurrentPosition = { withContext(Dispatchers.Main.immediate) { currentPositionMs() } },
                    onGetRecoveryPosition = { withContext(Dispatchers.Main.immediate) { recoveryPositions.recoveryPositionMs(_activePlayer.value) } },
                    isPlayerPaused = { _activePlayer.value.playbackState.value == MediampPlaybackState.PAUSED },
                    awaitIncentivePromptCleared = { incentivePromptHold.awaitPromptCleared() },
                    resolveTerminalRetryQuota = resolveTerminalRetryQuota,
                    onSoftwareDecodeOverCapOnce = { name, num -> episodeTag(name, num).let { tag -> softwareDecodeOverCapTips.mark(softwareDecodeTipKey(playerPool.peek(tag), tag)) } },
                )
            }
            // The detail's ad gate: the interstitial, then the ad-free prompt; play requests wait on it.
            condition({ it.adGate == AdGatePhase.Idle && it.videoDetail is VideoDetailState.Success }) {
                onEnter { playerInterstitialStep(this) }
            }
            condition({ it.adGate == AdGatePhase.InterstitialDone }) {
                onEnter { adFreeIncentiveStep(this) }
            }
            installAdGatePlaybackCoordinator(
                onPlaybackRequested = { active -> playbackLogger.i { "event=play_requested videoId=${active.videoId} playback=${active.playback::class.simpleName}" } },
                canStartPlayback = { active -> active.videoDetailData?.hasAvailablePlayers != false },
                onPlaybackRejected = { pageToaster.show(PlaybackError.Availability.NoAvailablePlayers.message) },
                keepIntentOnReject = { active -> (active.videoDetail as? VideoDetailState.Success)?.origin == DetailOrigin.LocalFirst },
                isPlaybackTargetReady = { active -> active.playCatalog is PlayCatalogState.Success && active.playback.selection != null },
                onPlaybackDeferred = { active -> playbackLogger.i { "event=play_deferred videoId=${active.videoId} catalog=${active.playCatalog::class.simpleName}" } },
                shouldReloadBeforePlayback = { active -> (active.videoDetail as? VideoDetailState.Success)?.pendingRemoteUpgrade == true },
                onReloadBeforePlayback = { active -> playbackLogger.i { "event=play_reload_detail videoId=${active.videoId}" } },
                onPendingPlaybackReplay = { playbackLogger.i { "event=play_request_replayed" } },
                onManualRetryFromError = { active -> resolveTerminalRetryQuota.onOpen(active.playback.selection) },
                admitAutoRetryFallback = { active -> resolveTerminalRetryQuota.admitFromTerminalPage(active.playback.selection) },
                dispatchAction = ::dispatchAction,
            )
            // The active player's states go to the error handler; the first frame of each playback resets the error layer's line round.
            collectWhileInStateEffect(
                _activePlayerSession.flatMapLatest { session ->
                    session.player.playbackState.map { playerState ->
                        if (playerState != MediampPlaybackState.ERROR) bindErrorTracker.release(session.player)
                        PlayerErrorEntry(session.player, playerState, ClaimablePlayerState(session.player, session.playbackGeneration, playerState), false)
                    }
                },
            ) { entry -> playerErrorHandler(this, entry) }
            collectWhileInStateEffect(
                _activePlayerSession.flatMapLatest { session ->
                    (session.player as? PlayerStaleRequestErrorAware)?.staleRequestErrors?.map { error -> session.player to error } ?: emptyFlow()
                },
            ) { pair -> handleStaleRequestError(this, pair) }
            // A load of the active player that the server turned away: renewed in place, else a rejection for the playback machine.
            collectWhileInStateEffect(
                _activePlayerSession.flatMapLatest { session ->
                    (session.player as? PlayerLoadFailureAware)?.loadFailures?.map { failure -> session.player to failure } ?: emptyFlow()
                },
            ) { pair -> SourceRejectedHandler(this@EpisodeViewModel)(this, pair) }
            // The active player's end of stream: a real finish reports the progress and goes on to the next episode.
            collectWhileInStateEffect(
                _activePlayerSession.flatMapLatest { session -> session.player.playbackState.map { session.player to it } },
            ) { boundPlayerState -> handlePlaybackFinished(this, boundPlayerState) }
            // The active player's stalls go to the stall prompt; a stall under way is timed toward its total.
            collectWhileInStateEffect(
                _activePlayerSession.flatMapLatest { session ->
                    session.player.playbackState.map { it == MediampPlaybackState.PAUSED_BUFFERING }.distinctUntilChanged()
                },
                ExecutionPolicy.CancelPrevious,
            ) { buffering -> onStallPromptBuffering(buffering) }
            // Each playback, once it starts playing, is held while the page is hidden, or paused while the ad-free prompt is open.
            collectWhileInStateEffect(
                _activePlayerSession.flatMapLatest { session -> session.player.playbackState.filter { it == MediampPlaybackState.PLAYING }.take(1) },
            ) { BackgroundPlaybackGuard(this@EpisodeViewModel, snapshot.isScreenActive, snapshot.isInPictureInPictureMode)(viewModelScope) }
            condition({ it.playback is PlaybackState.Playing }) {
                untilIdentityChanges({ (it.playback as? PlaybackState.Playing)?.playbackGeneration }) {
                    onEnter { playbackFirstFrameReducer(this@EpisodeViewModel, this) }
                }
                // Each tick samples the watched time of the playback; it counts toward the video's review watch gate.
                collectWhileInStateEffect(autoQualityTickFlow(AUTO_QUALITY_TICK_MS, autoQuality.appForeground)) {
                    (snapshot.playback as? PlaybackState.Playing)?.let { sampleWatchDuration(snapshot.videoId, it) }
                }
                // The automatic quality: each tick weighs the playback and the active player's transfer, and its step switches the quality.
                collectWhileInStateEffect(autoQualityTickFlow(AUTO_QUALITY_TICK_MS, autoQuality.appForeground)) {
                    val playing = snapshot.playback as? PlaybackState.Playing ?: return@collectWhileInStateEffect
                    val network = _activePlayer.value.features[PlaybackNetworkDiagnostics]?.snapshot?.value
                    autoQuality.onTick(snapshot.videoId, playing, network, currentTimeMillis())?.let(::dispatchAction)
                }
                collectWhileInStateEffect(_activePlayerSession.flatMapLatest { session -> session.player.playbackState }) { playerState ->
                    if (playerState == MediampPlaybackState.PAUSED_BUFFERING) {
                        autoQuality.onBufferingStart(currentTimeMillis())
                    } else {
                        autoQuality.onBufferingEnd(currentTimeMillis())
                    }
                }
                // A seek while playing lands on the active player; the playback machine takes seeks only while it fetches a source.
                onActionEffect<EpisodeAction.SeekTo>(ExecutionPolicy.Ordered) { action ->
                    val playing = snapshot.playback as? PlaybackState.Playing
                    val result = playing?.let {
                        seekForCoordinatedRequest(CoordinatedPlaybackSeekRequest(it.selection, action.positionMs, action.origin))
                    }
                    action.onFinished?.invoke(result == SeekConfirmationResult.Confirmed)
                }
                onActionEffect<EpisodeAction.TogglePlayback> { activePlayer.value.togglePauseByUser("toggle_action", true, ::dispatchAction) }
            }
            condition({ it.pendingStyleTagDetail != null }) {
                onEnter { pendingStyleTagsChange(it) }
            }
            installDetailPullRefresh(
                fetchDetail = { videoId -> videoRepository.getVideoDetailWithPlayers(videoId) },
                fetchEpisodes = { detail, playerCode -> loadPlayerSourcesUseCase(detail, playerCode) },
                fetchCatalogEpisodes = { detailId, playerCode, playerName -> loadPlayerSourcesUseCase.loadRemote(detailId, playerCode, playerName) },
                refreshRecommendations = { videoId -> reloadRecommendations(videoId) },
                isOnline = getKoin().getOrNull<DownloadNetworkMonitor>()?.isOnline ?: emptyFlow(),
                showTip = { message -> pageToaster.show(message) },
                dispatchAction = ::dispatchAction,
            )
            installDetailNetworkRecoveryRetry(
                isOnline = getKoin().getOrNull<DownloadNetworkMonitor>()?.isOnline ?: emptyFlow(),
                dispatchAction = ::dispatchAction,
            )
            installVideoDetailScoreRefresh(
                refreshVideoDetailScore = { videoId -> refreshVideoDetailScoreUseCase(videoId) },
                onFailure = { videoId, error -> logger.w { "event=detail_score_refresh_failed videoId=$videoId error=$error" } },
            )
            collectWhileInState(getKoin().getOrNull<FavoriteSyncCoordinator>()?.changes ?: emptyFlow()) { change ->
                favoriteChangeReducer(this@EpisodeViewModel, this, change)
            }
            on<EpisodeAction.MergeRemoteDetail> { state, action -> mergeRemoteDetail(state, action) }
            on<EpisodeAction.InternalOfflineSwitchToCachedPlayer> { state, action -> offlineSwitch(state, action) }
            on<EpisodeAction.InternalCodecLineSwitch> { state, action -> codecLineSwitch(state, action) }
            on<EpisodeAction.StaleBarRefreshClicked> { state, action -> staleBarRefresh.invoke(state, action) }
            on<EpisodeAction.SelectPlayer> { state, action -> selectPlayer(state, action) }
            on<EpisodeAction.RetryLoad> { state, action -> retryLoadSpec(state, action) }
            // The network's return after a failed detail or play list reloads them as 重试 does.
            on<EpisodeAction.RetryDetailLoad> { state, _ -> retryLoadSpec(state, EpisodeAction.RetryLoad) }
            on<EpisodeAction.RetryPlayCatalog> { state, _ -> retryLoadSpec(state, EpisodeAction.RetryLoad) }
            onActionEffect<EpisodeAction.SelectSeason> { action -> snapshot.seasonSwitchLoadOrNull(action)?.let(::dispatchAction) }
            onActionEffect<EpisodeAction.RefreshReview> { dispatchAction(EpisodeAction.RefreshVideoDetailScore) }
            on<EpisodeAction.RefreshVideoEngagement>(ExecutionPolicy.CancelPrevious) { state, _ -> refreshVideoEngagement(state) }
            on<EpisodeAction.ChangeScreenActive> { action -> mutate { copy(isScreenActive = action.active) } }
            on<EpisodeAction.RefreshPlayCatalog> { state, action -> refreshPlayCatalogSpec(state, action) }
            on<EpisodeAction.SelectTab> { state, action -> selectTabSpec(state, action) }
            on<EpisodeAction.SetAutoPlay> { state, action -> setAutoPlay(state, action) }
            onEnterEffect { loadVipAdQuota() }
            onActionEffect<EpisodeAction.WatchVipAdClicked> { watchVipAd() }
            on<EpisodeAction.VipAdQuotaLoaded> { state, action -> vipAdQuotaLoaded(state, action) }
            on<EpisodeAction.VipAdQuotaLoadFailed> { state, action -> vipAdQuotaLoadFailed(state, action) }
            on<EpisodeAction.AdFreeIncentiveOverlayFinished> { state, action -> adFreeIncentiveOverlayFinishedStep(state, action) }
            on<EpisodeAction.LoadEpisodeItemLikeStatus>(ExecutionPolicy.Unordered) { state, action -> episodeItemLikeStatusReducer(state, action) }
            onActionEffect<EpisodeAction.OpenVipExchange> {
                if (!guardGuestLoginRequired("vipExchange guest", accountSessionTracker.snapshot().isLoggedIn)) poseEffect(EpisodeEffect.ShowVipExchange(preferredLevelId = null))
            }
            // A member-only danmaku skin leads to the membership exchange, on the skin's level; a guest signs in first.
            onActionEffect<EpisodeAction.OpenMemberGuideForBenefit> { action ->
                if (!guardGuestLoginRequired("memberSkin guest", accountSessionTracker.snapshot().isLoggedIn)) poseEffect(EpisodeEffect.ShowVipExchange(action.levelIds.firstOrNull()))
            }
            // The media session's next and previous (notification, lock screen, headset) switch episodes as the player's buttons do.
            onActionEffect<EpisodeAction.PlayNextEpisode> { dispatchAction(EpisodeAction.NextEpisode) }
            onActionEffect<EpisodeAction.PlayPreviousEpisode> { dispatchAction(EpisodeAction.PreviousEpisode) }
            // A pause the user made stays: neither the ad-free prompt's end nor the app's return to the front resumes it.
            onActionEffect<EpisodeAction.PlaybackPausedByUser> {
                incentivePromptHold.onUserPauseIntent()
                foregroundPlaybackHold.cancelByPauseIntent(_activePlayerSession.value.episodeTag)
            }
            onActionEffect<EpisodeAction.Share> {
                val detail = snapshot.videoDetailData ?: return@onActionEffect
                val episodeNum = snapshot.displayEpisodeNum
                val link = "myuko://video/${snapshot.videoId}" + (episodeNum?.let { "/$it" } ?: "")
                poseEffect(EpisodeEffect.Share(detail.title, "《${detail.title}》 $link"))
            }
            on<EpisodeAction.Cast> { state, action -> castEntry(state, action) }
            onActionEffect<EpisodeAction.ReconnectCast> {
                castPlaybackSession.reconnect().onLeft { error -> logger.w { "event=cast_reconnect_failed error=$error" } }
            }
            onActionEffect<EpisodeAction.DisconnectCast> { exitCastOnPage() }
            installCastHandBack(this@EpisodeViewModel)
            on<EpisodeAction.InternalCastLoginDismissed> { state, action -> castLoginDismissed(state, action) }
            on<EpisodeAction.InternalCastLoginSucceeded> { state, action -> state.activeBusinessSpecReducer(action) }
            // A cast request is resolved for the TV, then prepared on the cast session and opened on the cast page.
            condition({ it.castRequest != null }) {
                untilIdentityChanges({ it.castRequest }) { onEnterEffect { castResolve.resolve(this) } }
            }
            on<EpisodeAction.InternalCastResolved> { state, action -> castResolve(state, action) }
            on<EpisodeAction.InternalDanmakuAccountSessionChanged> { state, action -> danmakuAccountSessionSpec(state, action) }
            on<EpisodeAction.InternalMarkDanmakuPlaybackStarted> { state, action -> markDanmakuPlaybackStarted(state, action) }
            on<EpisodeAction.RequestOpenDanmakuInput> { s, a -> requestOpenDanmakuInput(s, a) }
            // A pending input request runs the coin check; a newer request restarts it.
            condition({ it.danmakuInputRequest != null }) {
                untilIdentityChanges({ it.danmakuInputRequest }) {
                    onEnter { CoinCheckStep(this@EpisodeViewModel)(it) }
                }
            }
            onActionEffect<EpisodeAction.SendDanmaku>(ExecutionPolicy.Unordered) { action -> SendDanmakuStep(this@EpisodeViewModel)(this, action) }
            on<EpisodeAction.OpenDanmakuReport> { state, action -> openDanmakuReport(state, action) }
            on<EpisodeAction.DismissDanmakuReport> { state, action -> dismissDanmakuReport(state, action) }
            on<EpisodeAction.InternalDanmakuReportFinished> { state, action -> internalDanmakuReportFinishedSpec(state, action) }
            onActionEffect<EpisodeAction.PlusOneFoldDanmaku>(ExecutionPolicy.Unordered) { action -> plusOneFoldDanmaku(this, action) }
            onActionEffect<EpisodeAction.LikeDanmaku>(ExecutionPolicy.Unordered) { action -> likeDanmaku(this, action.danmakuId, like = true) }
            onActionEffect<EpisodeAction.UnlikeDanmaku>(ExecutionPolicy.Unordered) { action -> likeDanmaku(this, action.danmakuId, like = false) }
            installDanmakuReportSubmit(this@EpisodeViewModel)
            onActionEffect<EpisodeAction.BlockDanmakuAuthor> { action -> blockDanmakuAuthorSpec(this, action) }
            onActionEffect<EpisodeAction.UnblockDanmakuAuthor> { action -> unblockDanmakuAuthorSpec(this, action) }
            onActionEffect<EpisodeAction.RefreshDanmakuBlockedAuthors> { action -> refreshDanmakuBlockedAuthorsSpec(this, action) }
            on<EpisodeAction.InternalVideoLikeApplied> { state, action -> videoLikeAppliedReducer(state, action) }
            on<EpisodeAction.InternalFavoriteApplied> { state, action -> applyFavoriteApplied(state, action) }
            on<EpisodeAction.InternalEpisodeItemLikeApplied> { state, action -> applyEpisodeItemLikeApplied(state, action) }
            onActionEffect<EpisodeAction.ToggleVideoLike>(ExecutionPolicy.Unordered) { toggleVideoLikeEffect(snapshot) }
            onActionEffect<EpisodeAction.ToggleFavorite>(ExecutionPolicy.Unordered) { FavoriteToggleEffect(this@EpisodeViewModel)(snapshot) }
            onActionEffect<EpisodeAction.ToggleEpisodeItemLike>(ExecutionPolicy.Unordered) { action ->
                ToggleEpisodeItemLikeEffect(this@EpisodeViewModel, action.episodeNum, action)(snapshot)
            }
        }
    }

    init {
        // Each change of the login session starts a fresh watch session and drops what the old one preloaded.
        viewModelScope.launch { loginState.collect(AccountSessionObserver(this@EpisodeViewModel)) }
        // A memory-pressure signal of the system frees preload players (off screen, the offscreen ones).
        viewModelScope.launch { EpisodeMemoryPressure.levels.collect { trimPreloadsUnderMemoryPressure(it) } }
    }

    init {
        EpisodeViewModelWarmth.constructed = true
        launchSoftwareDecodeSwitchTips()
        ctorSegments.mark("spec")
        vmCtorWarmupLog.i { ctorSegments.line() }
    }

    companion object {
        private const val PLACEHOLDER_TAG = ""

        internal val playbackLogger = logger("Playback")
        internal val SwitchRaceLogger = logger("SwitchRace")
        internal val PreloadSwitchLogger = logger("PreloadSwitch")
        internal val SwitchFixLogger = logger("PlaybackSwitchFix")

        /** The tag an episode's player, danmaku and caches are keyed by: "number:name". */
        fun episodeTag(episodeName: String, episodeNum: Int): String = "$episodeNum:$episodeName"

        /** A fresh Active for the video [action] loads, keeping the screen mode, danmaku and pip of [from]. */
        internal fun activeFor(from: EpisodeState, action: EpisodeAction.Load): EpisodeState.Active =
            EpisodeState.Active(
                videoId = action.videoId,
                screenMode = from.screenMode,
                danmaku = from.danmaku,
                pip = from.pip,
                isAutoPlayEnabled = action.autoPlay,
                isScreenActive = from.isScreenActive,
                initialEpisodeNum = action.startEpisode,
                initialEpisodeName = action.episodeName,
                initialPlayerCode = action.lockPlayerCode,
                initialPlayPositionMs = action.playPositionMs,
                initialQuality = action.quality,
                seriesRouteVideoId = action.seriesRouteVideoId,
                isCastAvailable = from.isCastAvailable,
                isRewardedAdAvailable = from.isRewardedAdAvailable,
            )
    }
}
