package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.shared.domain.video.error.VideoError
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.QualityOptionUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoDetailUiModel
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.pip.PipState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.skip.SkipPlaybackState
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import org.openani.mediamp.features.AspectRatioMode

/**
 * 播放页 UI 状态。
 *
 * - [Idle]：占位状态，仅携带形态、弹幕、画中画等通用字段
 * - [Active]：承载实际数据；[videoId] / [screenMode] 必填
 */
sealed interface EpisodeState {
    /** 是否开启自动连播。 */
    val isAutoPlayEnabled: Boolean
    /**
     * Defaults to true in both Idle and Active, so the screen counts as active unless something
     * sets it otherwise.
     */
    val isScreenActive: Boolean

    /**
     * Every field has a default, so Idle() is a usable placeholder: narrow normal mode, auto play
     * off, screen active, and cast and rewarded ads unavailable.
     */
    data class Idle(
        override val screenMode: ScreenMode = ScreenMode.NarrowNormal,
        override val danmaku: DanmakuState = DanmakuState(),
        override val pip: PipState = PipState(),
        override val danmakuReport: DanmakuReportUiState = DanmakuReportUiState(),
        override val isAutoPlayEnabled: Boolean = false,
        override val isScreenActive: Boolean = true,
        override val isCastAvailable: Boolean = false,
        override val isRewardedAdAvailable: Boolean = false,
    ) : EpisodeState

    /**
     * Only videoId, screenMode, danmaku and pip lack defaults, so the caller must carry screen
     * mode, danmaku and pip state over. videoDetail starts as Loading for this same videoId, so a
     * fresh Active always begins by loading its own video.
     */
    data class Active(
        val videoId: String,
        override val screenMode: ScreenMode,
        override val danmaku: DanmakuState,
        override val pip: PipState,
        override val isAutoPlayEnabled: Boolean = false,
        override val isScreenActive: Boolean = true,
        val selectedTab: EpisodeTab = EpisodeTab.Detail,
        val videoDetail: VideoDetailState = VideoDetailState.Loading(videoId),
        val pendingStyleTagDetail: VideoDetailWithPlayers? = null,
        /** The remote detail last merged in; null while only local or snapshot data is shown. */
        val remoteDetail: VideoDetailWithPlayers? = null,
        /** Why the remote detail could not be fetched; null once a fetch succeeded. */
        val remoteDetailError: VideoError? = null,
        val playCatalog: PlayCatalogState = PlayCatalogState.Idle,
        val playback: PlaybackState = PlaybackState.Idle.Empty,
        val recommendations: List<FilmUiModel> = emptyList(),
        val recommendationsLoaded: Boolean = false,
        val recommendationsLoadFailed: Boolean = false,
        val recommendationsAutoRetried: Boolean = false,
        val likeState: LikeUiState = LikeUiState(),
        val episodeItemLikeStates: Map<Int, EpisodeItemLikeUiState> = emptyMap(),
        val favoriteState: FavoriteUiState = FavoriteUiState(),
        val skip: SkipPlaybackState = SkipPlaybackState(),
        val initialEpisodeNum: Int? = null,
        val initialEpisodeName: String? = null,
        val initialPlayerCode: String? = null,
        val initialPlayPositionMs: Long? = null,
        val initialQuality: String? = null,
        val adGate: AdGatePhase = AdGatePhase.Idle,
        val pendingPlayRequest: Boolean = false,
        val playbackLoginRecovery: PlaybackLoginRecovery = PlaybackLoginRecovery.None(),
        val codecLineAutoSwitched: Boolean = false,
        val codecLineAutoSwitchedEpisodeNum: Int? = null,
        val errorLineRound: ErrorLineRound = ErrorLineRound.Empty,
        /** 播放编号缺失的来源；null 表示无缺集。 */
        val missingEpisodeOrigin: MissingEpisodeOrigin? = null,
        /** 加载轮次。 */
        val loadEpoch: Int = 0,
        val pendingAutoPlay: Boolean? = null,
        val isDetailPullRefreshing: Boolean = false,
        /** 是否正在刷新末尾分集列表。 */
        val isCatalogEndRefreshing: Boolean = false,
        /** 刷新前的选集快照。 */
        val playbackCatalogBeforeRefresh: PlayCatalogUiModel? = null,
        val danmakuPlaybackStartedSessionKey: String? = null,
        override val danmakuReport: DanmakuReportUiState = DanmakuReportUiState(),
        /** 播放尝试轮次。 */
        val playbackAttemptEpoch: Long = 0,
        val castRequestEpoch: Long = 0,
        val pendingCastRequest: EpisodeCastRequest? = null,
        val castRequest: EpisodeCastRequest? = null,
        val danmakuInputRequestEpoch: Long = 0,
        val danmakuInputRequest: DanmakuInputRequest? = null,
        override val isCastAvailable: Boolean = false,
        override val isRewardedAdAvailable: Boolean = false,
        val isVipAdQuotaExhausted: Boolean = false,
        /** 播放页 VIP 广告入口可见性。 */
        val vipAdEntryVisible: Boolean? = null,
        val vipAdQuotaSettled: Boolean = false,
        val vipAdQuotaLoadFailed: Boolean = false,
        val showSingleQuality: Boolean = false,
        /** 离线会话待续播的播放器代码。 */
        val offlinePendingPlayerCode: String? = null,
        /** 路由携带的选集入口 videoId，独立于当前 [videoId]。 */
        val seriesRouteVideoId: String? = null,
    ) : EpisodeState {
        /** 插屏广告门控是否已就绪（[AdGatePhase.Ready] 或 [AdGatePhase.AwaitingIncentive]）。 */
        val interstitialReady: Boolean
            get() = adGate == AdGatePhase.Ready || adGate == AdGatePhase.AwaitingIncentive
    }

    /**
     * These read through danmaku and pip, so Idle and Active answer the same way. Change the
     * nested state, not these getters.
     */
    val isDanmakuOn: Boolean get() = danmaku.isEnabled
    val isPipSupported: Boolean get() = pip.isPipSupported
    val isInPictureInPictureMode: Boolean get() = pip.isInPictureInPictureMode
    val isPreloadEnabled: Boolean get() = this is Active && preloadForm.isPreloadMode

    /**
     * Members declared here must be overridden by both Idle and Active, so callers can read them
     * without checking which subtype they hold.
     */
    val danmakuReport: DanmakuReportUiState
    val screenMode: ScreenMode
    val danmaku: DanmakuState
    val pip: PipState
    /**
     * Both subtypes default this and isRewardedAdAvailable to false until a value is supplied.
     */
    val isCastAvailable: Boolean
    val isRewardedAdAvailable: Boolean
}

/** The episode the page is on: the playback's selection; null while Idle or before one is chosen. */
val EpisodeState.selection: EpisodeSelection?
    get() = (this as? EpisodeState.Active)?.playback?.selection

/** The line's episode catalog in use: the loaded one, or the one a reload keeps showing. */
val EpisodeState.currentCatalog: PlayCatalogUiModel?
    get() = ((this as? EpisodeState.Active)?.playCatalog as? PlayCatalogState.HasCatalog)?.catalog

/** The line playing now; while another line loads, the line it switches away from. */
val EpisodeState.activePlayerCode: String?
    get() = when (val catalog = (this as? EpisodeState.Active)?.playCatalog) {
        is PlayCatalogState.Success -> catalog.activePlayerCode
        is PlayCatalogState.Loading -> catalog.previousActivePlayerCode ?: catalog.retainedActivePlayerCode
        else -> selection?.playerCode
    }

/** The loaded video detail, null until the detail succeeded. */
val EpisodeState.videoDetailData: VideoDetailUiModel?
    get() = ((this as? EpisodeState.Active)?.videoDetail as? VideoDetailState.Success)?.detail

/** True when the detail is shown but the site has taken the video down. */
val EpisodeState.isDetailRemoved: Boolean
    get() = ((this as? EpisodeState.Active)?.videoDetail as? VideoDetailState.Success)?.removedOnServer == true

/** True when the detail failed because the video does not exist. */
val EpisodeState.isDetailNotFound: Boolean
    get() = ((this as? EpisodeState.Active)?.videoDetail as? VideoDetailState.Error)?.isNotFound == true

/** True when the page shows the detail error instead of content. */
val EpisodeState.isError: Boolean
    get() = (this as? EpisodeState.Active)?.videoDetail is VideoDetailState.Error

/** True while the first detail of this video is still loading. */
val EpisodeState.isDetailFirstLoading: Boolean
    get() = this !is EpisodeState.Active || videoDetail is VideoDetailState.Idle || videoDetail is VideoDetailState.Loading

/** True when every line of the detail is a downloaded one, so online-only interactions do not apply. */
val EpisodeState.isLocalOnlyVideo: Boolean
    get() = videoDetailData?.let { it.availablePlayerCodes.isNotEmpty() && it.localOnlyPlayerCodes.containsAll(it.availablePlayerCodes) } == true

/** The episode number to show: the selection's, else the one the route asked for. */
val EpisodeState.displayEpisodeNum: Int?
    get() = selection?.episodeNum ?: (this as? EpisodeState.Active)?.initialEpisodeNum

/** The line to show as selected: the active one, else the one loading, else the one the route asked for. */
val EpisodeState.displayPlayerCode: String?
    get() = activePlayerCode
        ?: ((this as? EpisodeState.Active)?.playCatalog as? PlayCatalogState.Loading)?.loadingPlayerCode
        ?: (this as? EpisodeState.Active)?.initialPlayerCode

/** The catalog to show: the current one, else the episode bar a reload retains. */
val EpisodeState.displayCatalog: PlayCatalogUiModel?
    get() = currentCatalog ?: ((this as? EpisodeState.Active)?.playCatalog as? PlayCatalogState.Loading)?.retainedCatalog

/** True while a play request waits for the page to be ready. */
val EpisodeState.isPlayRequestPending: Boolean
    get() = (this as? EpisodeState.Active)?.pendingPlayRequest == true

/** True until the recommendations have settled. */
val EpisodeState.isRecommendationsPending: Boolean
    get() = this !is EpisodeState.Active || !recommendationsLoaded

val EpisodeState.isRecommendationsLoadFailed: Boolean
    get() = (this as? EpisodeState.Active)?.recommendationsLoadFailed == true

/** True while the episode section has no catalog to show yet. */
val EpisodeState.isEpisodeSectionLoading: Boolean
    get() = this is EpisodeState.Active && playCatalog !is PlayCatalogState.Error && displayCatalog == null

/** A source error held while the device is offline, waiting for the network to come back. */
fun PlaybackState.Error.isOfflineWait(): Boolean = this is PlaybackState.Error.Source && offline

/**
 * The count shown after a toggle landed on [isOn]: counted from [base] (the state the toggle
 * started from) when there is one, else from the state shown now. Never below zero.
 */
internal fun toggledCount(shownOn: Boolean, shownCount: Int, isOn: Boolean, base: ToggleCountBase?): Int {
    val fromOn = base?.wasOn ?: shownOn
    val fromCount = base?.count ?: shownCount
    val delta = when {
        isOn == fromOn -> 0
        isOn -> 1
        else -> -1
    }
    return (fromCount + delta).coerceAtLeast(0)
}

fun EpisodeState.Active.withVideoLikeApplied(isLiked: Boolean, base: ToggleCountBase?): EpisodeState.Active =
    copy(likeState = likeState.copy(isLiked = isLiked, likeCount = toggledCount(likeState.isLiked, likeState.likeCount, isLiked, base)))

/** The favorite id is kept only while favorited; an unfavorite clears it. */
fun EpisodeState.Active.withFavoriteApplied(isFavorited: Boolean, favoriteId: String?, base: ToggleCountBase?): EpisodeState.Active =
    copy(
        favoriteState = favoriteState.copy(
            isFavorited = isFavorited,
            favoriteCount = toggledCount(favoriteState.isFavorited, favoriteState.favoriteCount, isFavorited, base),
            favoriteId = if (isFavorited) favoriteId ?: favoriteState.favoriteId else "",
        ),
    )

fun EpisodeState.Active.withEpisodeItemLikeApplied(episodeNum: Int, isLiked: Boolean, base: ToggleCountBase?): EpisodeState.Active {
    val current = episodeItemLikeStates[episodeNum] ?: EpisodeItemLikeUiState()
    val applied = EpisodeItemLikeUiState(isLiked, toggledCount(current.isLiked, current.likeCount, isLiked, base))
    return copy(episodeItemLikeStates = episodeItemLikeStates + (episodeNum to applied))
}

/** Merges loaded like states by episode number; episodes not in [states] keep theirs. */
fun EpisodeState.Active.withEpisodeItemLikeLoaded(states: Map<Int, EpisodeItemLikeUiState>): EpisodeState.Active =
    copy(episodeItemLikeStates = episodeItemLikeStates + states)

/** Drops the cast request waiting for login when it is [request]; a newer one stays. */
fun EpisodeState.Active.cancelPendingCastRequest(request: EpisodeCastRequest): EpisodeState.Active =
    if (pendingCastRequest == request) copy(pendingCastRequest = null) else this

/** A cast request still applies while no newer one was made and the page shows the same video and episode. */
fun EpisodeCastRequest.isCurrentFor(active: EpisodeState.Active): Boolean =
    epoch == active.castRequestEpoch &&
        identity.videoId == active.videoId &&
        active.selection.let { it == null || it == identity.selection }

private val EpisodeState.detailSuccess: VideoDetailState.Success?
    get() = (this as? EpisodeState.Active)?.videoDetail as? VideoDetailState.Success

/** Why the remote detail could not be fetched while local or snapshot data is shown. */
val EpisodeState.detailRemoteLoadError: VideoError?
    get() = (this as? EpisodeState.Active)?.remoteDetailError

/** The detail is shown but offers no line to play yet ("内容准备中"). */
val EpisodeState.isContentPreparing: Boolean
    get() = detailSuccess?.let { !it.removedOnServer && it.detail.availablePlayerCodes.isEmpty() } == true

/** Taken down on the site, yet downloaded lines of it are still on the device. */
val EpisodeState.isDetailRemovedWithCache: Boolean
    get() = isDetailRemoved && videoDetailData?.localOnlyPlayerCodes?.isNotEmpty() == true

/** Local or snapshot data is shown because the remote detail is unavailable. */
val EpisodeState.isDetailStaleBarShown: Boolean
    get() = detailSuccess?.let { it.remoteUnavailable && !it.removedOnServer } == true

/** A remote fetch still runs behind the detail shown. */
val EpisodeState.isDetailAwaitingRemote: Boolean
    get() = detailSuccess?.pendingRemoteUpgrade == true

/** The detail shown comes from a snapshot that the remote detail has not replaced yet. */
val EpisodeState.isDetailFromSnapshotAwaitingRemote: Boolean
    get() = detailSuccess?.let { it.isFromSnapshot && it.origin == DetailOrigin.LocalFirst } == true

/** The detail loaded but what sits below it (the line's catalog or the recommendations) failed. */
val EpisodeState.isDetailLowerHalfLoadFailed: Boolean
    get() = detailSuccess != null &&
        ((this as EpisodeState.Active).playCatalog is PlayCatalogState.Error || recommendationsLoadFailed)

/** A retry may still upgrade local or snapshot data to the remote detail. */
val EpisodeState.isRemoteUpgradeReloadAllowed: Boolean
    get() = detailSuccess?.let { it.origin == DetailOrigin.LocalFirst && !it.removedOnServer } == true &&
        detailRemoteLoadError != null

/** The episode the error panel's line round is kept for. */
val EpisodeState.Active.errorLineRoundEpisode: ErrorLineRoundEpisode?
    get() = selection?.let { ErrorLineRoundEpisode(videoId, it.episodeNum) }

/** Lines already tried for the current episode in this error round. */
val EpisodeState.errorPanelTriedLines: Set<String>
    get() = (this as? EpisodeState.Active)?.let { it.errorLineRound.triedFor(it.errorLineRoundEpisode) }.orEmpty()

/** The qualities the menu offers for [playback]. */
fun menuQualityOptions(playback: PlaybackState): List<QualityOptionUiModel> = when (playback) {
    is PlaybackState.Playing -> playback.qualityOptions
    is PlaybackState.Error.Source -> playback.qualityOptions
    else -> emptyList()
}

/** The retry context a new error state carries over from this one. */
fun PlaybackState.carriedRetryContext(): PlaybackRetryContext =
    (this as? PlaybackState.Error.Retryable)?.retryContext ?: PlaybackRetryContext()

/** The playback speed and aspect ratio [playback] carries into the next state. */
fun carriedPlayerSettings(playback: PlaybackState): Pair<Float, AspectRatioMode> = when (playback) {
    is PlaybackState.Idle -> playback.playbackSpeed to playback.aspectRatioMode
    is PlaybackState.AccessPending -> playback.playbackSpeed to playback.aspectRatioMode
    is PlaybackState.AdPending -> playback.playbackSpeed to playback.aspectRatioMode
    is PlaybackState.Preparing -> playback.playbackSpeed to playback.aspectRatioMode
    is PlaybackState.AwaitingLogin -> playback.playbackSpeed to playback.aspectRatioMode
    is PlaybackState.Playing -> playback.playbackSpeed to playback.aspectRatioMode
    is PlaybackState.Error.Unavailable -> playback.playbackSpeed to playback.aspectRatioMode
    is PlaybackState.Error.AdRequired -> playback.playbackSpeed to playback.aspectRatioMode
    is PlaybackState.Error.VipRequired -> playback.playbackSpeed to playback.aspectRatioMode
    is PlaybackState.Error.Retryable -> playback.retryContext.playbackSpeed to playback.retryContext.aspectRatioMode
}

/** Back to Idle on [selection], keeping this state's playback speed and aspect ratio. */
fun PlaybackState.toIdleKeepingPlayerSettings(selection: EpisodeSelection?): PlaybackState.Idle {
    val (speed, aspect) = carriedPlayerSettings(this)
    return PlaybackState.Idle(selection, playbackSpeed = speed, aspectRatioMode = aspect)
}

/**
 * Starts a new attempt on [selection] from [startWith], keeping this state's playback speed and
 * aspect ratio; [historyLookupSelection] names the episode whose history the attempt resolves.
 */
fun PlaybackState.withSelection(
    selection: EpisodeSelection,
    startWith: Long,
    cause: ResolveCause,
    historyLookupSelection: EpisodeSelection?,
): PlaybackState {
    val (speed, aspect) = carriedPlayerSettings(this)
    return PlaybackState.AccessPending(
        selection = selection,
        startWith = startWith,
        playbackSpeed = speed,
        aspectRatioMode = aspect,
        cause = cause,
        historyLookupSelection = historyLookupSelection,
    )
}

/** The line's catalog failed while the detail shown was built from local data. */
val EpisodeState.isLocalBuiltDetailCatalogLoadFailed: Boolean
    get() = detailSuccess?.origin == DetailOrigin.LocalFirst && (this as EpisodeState.Active).playCatalog is PlayCatalogState.Error

/**
 * Reloads the whole page so the remote detail replaces local or snapshot data: detail and catalog
 * load again under a new load epoch, aimed at [selectedEpisodeResult] (else the current episode).
 * With [requiresFreshPlaybackPositionSync] the play intent survives the reload and the position is
 * read again once the episode plays; otherwise the page waits for a new play request.
 */
fun EpisodeState.Active.reloadForRemoteUpgrade(
    requiresFreshPlaybackPositionSync: Boolean,
    selectedEpisodeResult: EpisodeSelection? = null,
): EpisodeState.Active {
    val target = selectedEpisodeResult ?: selection
    return copy(
        videoDetail = VideoDetailState.Loading(videoId),
        playCatalog = PlayCatalogState.Idle,
        playback = playback.toIdleKeepingPlayerSettings(target),
        loadEpoch = loadEpoch + 1,
        initialEpisodeNum = target?.episodeNum ?: initialEpisodeNum,
        initialEpisodeName = target?.episodeName ?: initialEpisodeName,
        initialPlayerCode = target?.playerCode ?: initialPlayerCode,
        initialPlayPositionMs = if (requiresFreshPlaybackPositionSync) null else initialPlayPositionMs,
        pendingPlayRequest = requiresFreshPlaybackPositionSync && (pendingPlayRequest || playback !is PlaybackState.Idle),
    )
}

/** A loading catalog takes the lines the merged detail offers; any other catalog state stays. */
fun PlayCatalogState.withAvailablePlayerCodes(codes: List<String>): PlayCatalogState =
    if (this is PlayCatalogState.Loading) copy(availablePlayerCodes = codes) else this

/** The detail after [transform]; states without a loaded detail stay as they are. */
fun VideoDetailState.withUpdatedDetail(transform: (VideoDetailUiModel) -> VideoDetailUiModel): VideoDetailState =
    if (this is VideoDetailState.Success) copy(detail = transform(detail)) else this

/** Releases the ad gate and drops the play intent once the detail is known to offer nothing to play. */
fun EpisodeState.Active.settleUnavailablePlaybackGate(): EpisodeState.Active {
    val detail = detailSuccess ?: return this
    if (!detail.removedOnServer && detail.detail.availablePlayerCodes.isNotEmpty()) return this
    return copy(adGate = AdGatePhase.Ready, pendingPlayRequest = false)
}

/** As [settleUnavailablePlaybackGate], for a detail the remote reported without players. */
fun EpisodeState.Active.settleRemoteUnavailablePlaybackGate(): EpisodeState.Active =
    if (detailSuccess?.remoteUnavailable == true) copy(adGate = AdGatePhase.Ready, pendingPlayRequest = false) else this

fun isPlayCatalogLoadFailed(state: EpisodeState.Active): Boolean = state.playCatalog is PlayCatalogState.Error

/** The whole page failed to load its detail for lack of network. */
fun isDetailFullPageNetworkFailed(state: EpisodeState.Active): Boolean =
    (state.videoDetail as? VideoDetailState.Error)?.isNetworkFailure == true

/** Index of the selected quality in [menuQualityOptions]; -1 when none. */
fun menuSelectedQualityIndex(playback: PlaybackState): Int = when (playback) {
    is PlaybackState.Playing -> playback.selectedQualityIndex
    is PlaybackState.Error.Source -> playback.selectedQualityIndex
    else -> -1
}

/** True while the episode plays from a file downloaded to the device. */
fun isLocalCacheSource(playback: PlaybackState): Boolean =
    (playback as? PlaybackState.Playing)?.currentPlayable.let { it is Playable.Local || it is Playable.LocalHls }

/** A seek the progress bar committed is dropped while there is nothing to seek in: no playing episode, no known duration, or a switch or resume still pending. */
fun dropsSeekCommit(playback: PlaybackState, durationMillis: Long, pending: Boolean): Boolean =
    pending || durationMillis <= 0L || playback !is PlaybackState.Playing

/** After the login a cast waited for: the waiting [request] becomes the one to run if it is still current; otherwise it is dropped. */
fun EpisodeState.Active.consumePendingCastAfterLogin(request: EpisodeCastRequest): EpisodeState.Active {
    if (pendingCastRequest != request) return this
    return if (request.isCurrentFor(this)) copy(pendingCastRequest = null, castRequest = request) else copy(pendingCastRequest = null)
}
