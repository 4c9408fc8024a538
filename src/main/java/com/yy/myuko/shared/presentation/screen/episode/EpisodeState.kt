package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.pip.PipState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.skip.SkipPlaybackState
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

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
        val playCatalog: PlayCatalogState = PlayCatalogState.Idle,
        val playback: PlaybackState = PlaybackState.Idle.Empty,
        val recommendations: List<FilmUiModel> = emptyList(),
        val recommendationsSettled: Boolean = false,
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
        val autoPlayHeldForRemote: Boolean? = null,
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
