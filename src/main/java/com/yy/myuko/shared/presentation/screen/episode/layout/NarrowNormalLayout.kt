/*
 * Lays out the narrow, non-fullscreen episode screen: a 16:9 player with a watch-ad VIP banner
 * slot on top, the detail content filling the remaining height below, and a settings panel and
 * danmaku report sheet composed beside them. NarrowNormalLayout reads derived values from
 * EpisodeState, turns user events into EpisodeAction values through onAction, and keeps local
 * state for panel visibility and for the content area's measured position. The banner decision
 * flows from NarrowNormalLayout into rememberWatchAdVipBannerSlot, which calls the pure
 * watchAdVipBannerSlot, which in turn asks shouldShowWatchAdVipBanner; watchAdVipRewardAvailable
 * supplies the rewardAvailable input. rememberWatchAdVipBannerSlot keeps values in remembered
 * arrays and writes them, the cache and its log lines only inside SideEffect, so those writes
 * happen only after a composition is applied.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.feature.videoplayer.ui.drawPopReturnFrame
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration
import com.yy.myuko.shared.domain.video.error.toFriendlyMessage
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import com.yy.myuko.shared.domain.welfare.model.isWatchAdVipEntryVisible
import com.yy.myuko.shared.presentation.ad.rememberLoadingAdTaskCode
import com.yy.myuko.shared.presentation.ad.rememberTaskRewardSlotVerdict
import com.yy.myuko.shared.presentation.navigation.LocalNavigationTransitioning
import com.yy.myuko.shared.presentation.navigation.episodePerfLogger
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.ReportEpisodeModalLayerVisibility
import com.yy.myuko.shared.presentation.screen.episode.ScreenMode
import com.yy.myuko.shared.presentation.screen.episode.VideoDetailState
import com.yy.myuko.shared.presentation.screen.episode.WatchAdVipBannerDecisionCache
import com.yy.myuko.shared.presentation.screen.episode.WatchAdVipQuotaSnapshot
import com.yy.myuko.shared.presentation.screen.episode.activePlayerCode
import com.yy.myuko.shared.presentation.screen.episode.canSwitchSource
import com.yy.myuko.shared.presentation.screen.episode.currentCatalog
import com.yy.myuko.shared.presentation.screen.episode.detailRemoteLoadError
import com.yy.myuko.shared.presentation.screen.episode.displayCatalog
import com.yy.myuko.shared.presentation.screen.episode.displayEpisodeNum
import com.yy.myuko.shared.presentation.screen.episode.displayEpisodes
import com.yy.myuko.shared.presentation.screen.episode.displayPlayerCode
import com.yy.myuko.shared.presentation.screen.episode.errorMessage
import com.yy.myuko.shared.presentation.screen.episode.errorPanelTriedLines
import com.yy.myuko.shared.presentation.screen.episode.favoriteState
import com.yy.myuko.shared.presentation.screen.episode.isContentPreparing
import com.yy.myuko.shared.presentation.screen.episode.isCoverPlayButtonHidden
import com.yy.myuko.shared.presentation.screen.episode.isDetailAwaitingRemote
import com.yy.myuko.shared.presentation.screen.episode.isDetailFirstLoading
import com.yy.myuko.shared.presentation.screen.episode.isDetailFromSnapshotAwaitingRemote
import com.yy.myuko.shared.presentation.screen.episode.isDetailNotFound
import com.yy.myuko.shared.presentation.screen.episode.isDetailRemoved
import com.yy.myuko.shared.presentation.screen.episode.isDetailRemovedWithCache
import com.yy.myuko.shared.presentation.screen.episode.isDetailStaleBarShown
import com.yy.myuko.shared.presentation.screen.episode.isEpisodeSectionLoading
import com.yy.myuko.shared.presentation.screen.episode.isError
import com.yy.myuko.shared.presentation.screen.episode.isLocalOnlyVideo
import com.yy.myuko.shared.presentation.screen.episode.isPlayRequestPending
import com.yy.myuko.shared.presentation.screen.episode.isRecommendationsLoadFailed
import com.yy.myuko.shared.presentation.screen.episode.isRecommendationsPending
import com.yy.myuko.shared.presentation.screen.episode.likeState
import com.yy.myuko.shared.presentation.screen.episode.playIntentBlockedMessage
import com.yy.myuko.shared.presentation.screen.episode.playback
import com.yy.myuko.shared.presentation.screen.episode.recommendations
import com.yy.myuko.shared.presentation.screen.episode.selection
import com.yy.myuko.shared.presentation.screen.episode.videoDetail
import com.yy.myuko.shared.presentation.screen.episode.videoDetailData
import com.yy.myuko.shared.presentation.screen.episode.watchAdVipBannerCacheKey
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentAction
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentState
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.component.LocalPlayerTipController
import com.yy.myuko.shared.presentation.screen.episode.component.MoreSettingsPanelHost
import com.yy.myuko.shared.presentation.screen.episode.component.rememberDanmakuInteractionAvailable
import com.yy.myuko.shared.presentation.screen.episode.component.switchToNextLineFromErrorPanel
import com.yy.myuko.shared.presentation.screen.episode.component.toSendConfig
import com.yy.myuko.shared.presentation.screen.episode.component.toSendDanmakuAction
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuBindings
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalDanmakuReportSheet
import com.yy.myuko.shared.presentation.screen.episode.layout.narrownormal.NarrowNormalPlayerContent
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewAction
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.detailPullRefreshActionOrNull
import com.yy.myuko.shared.presentation.screen.episode.statemachine.isDetailTabRefreshing
import com.yy.myuko.shared.presentation.screen.episode.widget.DescriptionSheetPlacement
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeContent
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeContentState
import com.yy.myuko.shared.presentation.screen.episode.widget.LocalRecommendationsComposeReady
import com.yy.myuko.shared.presentation.screen.episode.widget.NewVipBanner
import com.yy.myuko.shared.presentation.screen.episode.widget.episodeInsetsBackdrop
import com.yy.myuko.shared.presentation.screen.episode.widget.episodeVideoBackgroundColor
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberBothReady
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberEnterTransitionBelowFoldReady
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberEpisodeTabCounts
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberFullscreenExitBelowFoldReady
import org.openani.mediamp.MediampPlayer

/**
 * Narrow Normal 布局
 *
 * 上方为播放器与 VIP 横幅，下方为详情内容区域（占满剩余高度）。
 */
@Composable
fun NarrowNormalLayout(
    state: EpisodeState,
    contentState: EpisodeContentState,
    commentState: CommentState,
    reviewState: ReviewState,
    playerCodes: List<String>,
    videoId: String,
    playerState: MediampPlayer,
    danmakuInputPlaybackController: DanmakuInputPlaybackController,
    fastSkipLockState: PlayerFastSkipLockState,
    isDanmakuEnabled: Boolean,
    isDanmakuSwitchOn: Boolean = isDanmakuEnabled,
    danmaku: EpisodeDanmakuBindings,
    showDanmakuInput: Boolean,
    showVipBanner: Boolean,
    sessionKey: String?,
    isPipEnabled: Boolean = false,
    isLoginRequired: Boolean = false,
    membership: CurrentMembership? = null,
    isVipActive: Boolean = true,
    loginState: LoginState? = null,
    cache: WatchAdVipBannerDecisionCache? = null,
    onAction: (EpisodeAction) -> Unit,
    onCommentAction: (CommentAction) -> Unit,
    onReviewAction: (ReviewAction) -> Unit,
    onBack: () -> Unit,
    onPortraitFullscreen: () -> Unit,
    onLandscapeFullscreen: () -> Unit,
    onStartPlayback: () -> Unit,
    onNavigateToEpisode: (String) -> Unit,
    onDownload: (Long, String) -> Unit,
    onNavigateToFeedback: () -> Unit,
    onDanmakuInputClick: (() -> Unit) -> Unit,
    onWatchVipAd: () -> Unit,
    onVipExchangeClick: () -> Unit,
    onTagClick: (String) -> Unit,
    onMoreSettingsToggle: (Boolean) -> Unit = {},
    isSettingsVisible: Boolean = false,
) {
    // 推荐区域需等待全屏退出与进场转场后的滚动状态均就绪
    val fullscreenExitScrollBelowFoldReady =
        rememberFullscreenExitBelowFoldReady(
            isSettingsVisible,
            contentState.detailScrollState,
        )
    // Reads LocalNavigationTransitioning at composition time, so this flag follows the navigation
    // transition as well as the detail scroll state.
    val enterTransitionScrollReady =
        rememberEnterTransitionBelowFoldReady(
            LocalNavigationTransitioning.current,
            contentState.detailScrollState,
        )
    // Combines both readiness flags; the result reaches the content area through
    // LocalRecommendationsComposeReady below rather than as a parameter.
    val recommendationsComposeReady =
        rememberBothReady(
            fullscreenExitScrollBelowFoldReady,
            enterTransitionScrollReady,
        )
    val playerTipController = LocalPlayerTipController.current
    val videoDetailData = state.videoDetailData
    // Rebuilt only when the videoDetailData instance changes; while the detail is null the map is
    // empty, so line-name lookups find nothing until the detail arrives.
    val playerCodeToName =
        remember(videoDetailData) {
            videoDetailData?.playerCodeToName ?: emptyMap()
        }
    // 内容区域在根布局中的 Y 位置，由 onGloballyPositioned 填充
    val density = LocalDensity.current
    // Starts at 0.dp, so until the first layout pass runs, DescriptionSheetPlacement.Bottom is
    // built with a top offset of zero and an unspecified root height; the onGloballyPositioned
    // writes then trigger a recomposition with real values.
    var contentTopY by remember { mutableStateOf(0.dp) }

    // 根布局的高度，用于简介 Sheet 的底部放置
    var rootHeight by remember { mutableStateOf(Dp.Unspecified) }

    // Captured once so the same value serves as a remember key for the episode list below.
    val playerState_displayCatalog = state.displayCatalog
    // Re-read only when the display catalog or the display player code changes; any other state
    // change reuses the list remembered earlier, even if displayEpisodes itself would return a
    // different value.
    val currentEpisodes =
        remember(
            playerState_displayCatalog,
            state.displayPlayerCode,
        ) {
            state.displayEpisodes
        }

    // Set to true by the player's open-settings callback and back to false by the panel's dismiss
    // request; it drives MoreSettingsPanelHost.visible.
    var showSettingsPanel by remember { mutableStateOf(false) }
    // Written by the player content when its own panels open or close.
    var playerPanelVisible by remember { mutableStateOf(false) }
    // Written by EpisodeContent through its sheet-visibility callback.
    var contentSheetVisible by remember { mutableStateOf(false) }
    // Written by MoreSettingsPanelHost through onModalVisibilityChange.
    var settingsSheetVisible by remember { mutableStateOf(false) }

    // Reports true while any one of the three modal layers is open and false only when all three
    // are closed, so a single open sheet is enough to count as a modal layer.
    ReportEpisodeModalLayerVisibility(
        playerPanelVisible || contentSheetVisible || settingsSheetVisible,
        onMoreSettingsToggle,
    )

    // Remembered per onAction so rememberDanmakuInteractionAvailable receives the same lambda
    // across recompositions. The lambda's own sessionKey parameter shadows the layout's sessionKey
    // argument, so the key marked as started is whatever the caller of this lambda passes in.
    val onDanmakuPlaybackStarted =
        remember(onAction) {
            { sessionKey: String ->
                onAction(EpisodeAction.InternalMarkDanmakuPlaybackStarted(sessionKey))
            }
        }

    // The same availability flag feeds both EpisodeContent and the settings panel's enabled input,
    // so danmaku controls in both places turn on and off together.
    val isDanmakuInteractionAvailable =
        rememberDanmakuInteractionAvailable(
            state,
            playerState,
            onPlaybackStarted = onDanmakuPlaybackStarted,
        )
    // One insets object is handed to both the backdrop and the padding, so both use the same
    // status bar height.
    val statusBars = MyukoWindowInsets.statusBarsIgnoringVisibility
    // The player block takes its natural height and EpisodeContent takes all remaining height
    // through weight(1f).
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .episodeInsetsBackdrop(statusBars)
                .windowInsetsPadding(statusBars),
    ) {
        // The VIP banner host sits inside this column, so it shares the video background and the
        // drawPopReturnFrame drawing tagged "narrow_column".
        Column(
            modifier =
                Modifier
                    .background(episodeVideoBackgroundColor())
                    .drawPopReturnFrame(playerState, "narrow_column"),
        ) {
            val screenModeNarrowNormal = ScreenMode.NarrowNormal
            // The bound method reference is remembered per controller so the player receives a
            // stable callback instead of a new reference each recomposition.
            val onNarrowNormalPlaybackToggled =
                remember(danmakuInputPlaybackController) {
                    danmakuInputPlaybackController::onPlaybackToggledByUser
                }
            // Skip configuration exists only on EpisodeState.Active; every other state falls back
            // to SkipConfiguration.Default.
            val skipConfig =
                (state as? EpisodeState.Active)?.skip?.configuration
                    ?: SkipConfiguration.Default
            // Width fills the parent and height follows from the ratio: a 360dp wide screen gives
            // a 202.5dp tall player.
            val narrowPlayerModifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
            // Remembered without keys, since it only writes the delegated showSettingsPanel state
            // and captures nothing that changes.
            val onNarrowNormalOpenSettings =
                remember {
                    {
                        showSettingsPanel = true
                    }
                }
            // Keyed on state so the lambda reads the current catalog, selection and tried lines
            // when invoked; any state change builds a new lambda.
            val onNarrowNormalSwitchLine =
                remember(
                    state,
                    playerTipController,
                    playerCodeToName,
                    onAction,
                ) {
                    {
                        // Passes the current catalog, the selected player code and the name map, a
                        // callback that dispatches SelectPlayer with a tip, the tip controller's
                        // show, the lines already tried, and the selection itself.
                        switchToNextLineFromErrorPanel(
                            state.currentCatalog,
                            state.selection?.playerCode,
                            playerCodeToName,
                            { code, tip ->
                                onAction(EpisodeAction.SelectPlayer(code, tip))
                            },
                            playerTipController::show,
                            state.errorPanelTriedLines,
                            state.selection,
                        )
                        // Ends the lambda with Unit so its result is Unit whatever
                        // switchToNextLineFromErrorPanel returns.
                        Unit
                    }
                }
            // Panel visibility reported by the player flows into playerPanelVisible, one of the
            // three inputs to the modal layer report above.
            val onNarrowNormalPanelVisibilityChanged =
                remember {
                    { value: Boolean ->
                        playerPanelVisible = value
                    }
                }
            // The cover play button is shown exactly when isCoverPlayButtonHidden is false; cast,
            // PiP preference and playback values are read straight from state.
            NarrowNormalPlayerContent(
                playerState,
                fastSkipLockState,
                isDanmakuEnabled = isDanmakuEnabled,
                danmaku = danmaku,
                showDanmakuInput = showDanmakuInput,
                isPlayRequestPending = state.isPlayRequestPending,
                playIntentBlockedMessage = state.playIntentBlockedMessage,
                showCoverPlayButton = !state.isCoverPlayButtonHidden,
                showVipBanner = showVipBanner,
                isCastAvailable = state.isCastAvailable,
                autoEnterPipPreferred = state.pip.autoEnterPreferred,
                screenMode = screenModeNarrowNormal,
                onAction = onAction,
                onPlaybackToggledByUser = onNarrowNormalPlaybackToggled,
                onBack = onBack,
                onPortraitFullscreen = onPortraitFullscreen,
                onLandscapeFullscreen = onLandscapeFullscreen,
                onStartPlayback = onStartPlayback,
                onOpenMoreSettings = onNarrowNormalOpenSettings,
                onSwitchToNextLine = onNarrowNormalSwitchLine,
                onNavigateToFeedback = onNavigateToFeedback,
                onOpenVipExchange = onVipExchangeClick,
                sessionKey = sessionKey,
                playback = state.playback,
                modifier = narrowPlayerModifier,
                canSwitchSource = state.canSwitchSource,
                isPipEnabled = isPipEnabled,
                isLoginRequired = isLoginRequired,
                onPanelVisibilityChanged = onNarrowNormalPanelVisibilityChanged,
                skipConfiguration = skipConfig,
            )
            // Supplies the off flag that can suppress the reward even when the state reports a
            // rewarded ad as available.
            val taskRewardSlotVerdict = rememberTaskRewardSlotVerdict()
            // Banner decisions are cached under a key derived from login state and membership, so
            // a key change looks up a different snapshot.
            val vipBannerCacheKey = watchAdVipBannerCacheKey(loginState, membership)
            val watchAdVipRewardAvailable =
                watchAdVipRewardAvailable(
                    rewardedAdAvailable = state.isRewardedAdAvailable,
                    off = taskRewardSlotVerdict.off,
                )
            // The quota fields exist only on EpisodeState.Active; for any other state the three
            // quota flags are false and detailEntryVisible is null. Trace: a non-Active state with
            // the reward available, detail present, entry enabled and no cached snapshot yields
            // Reserved.
            val narrowNormalVipBannerSlot =
                rememberWatchAdVipBannerSlot(
                    cache = cache,
                    cacheKey = vipBannerCacheKey,
                    rewardAvailable = watchAdVipRewardAvailable,
                    quotaSettled = (state as? EpisodeState.Active)?.vipAdQuotaSettled == true,
                    quotaExhausted = (state as? EpisodeState.Active)?.isVipAdQuotaExhausted == true,
                    detailRemoved = state.isDetailRemoved,
                    membership = membership,
                    entryEnabled = isVipActive,
                    detailEntryVisible = (state as? EpisodeState.Active)?.vipAdEntryVisible,
                    quotaLoadFailed = (state as? EpisodeState.Active)?.vipAdQuotaLoadFailed == true,
                )
            // True only while the loading ad task code equals WatchAdGetVip, which lets the banner
            // show its task-loading state.
            val watchAdVipTaskLoading =
                rememberLoadingAdTaskCode() == AdTaskCode.WatchAdGetVip
            WatchAdVipBannerSlotHost(
                slot = narrowNormalVipBannerSlot,
                onWatchAdClick = onWatchVipAd,
                showWatchAdTask = watchAdVipTaskLoading,
            )
        }
        // Only the content subtree sees the recommendations readiness value; the player block
        // above does not.
        CompositionLocalProvider(
            LocalRecommendationsComposeReady provides (recommendationsComposeReady),
        ) {
            // Tab counts are derived from the video id and the current comment and review states.
            val tabCounts = rememberEpisodeTabCounts(videoId, commentState, reviewState)
            // Every argument after the modifier is positional, so their order must match
            // EpisodeContent's parameter list; many neighbours are Booleans or lambdas of the same
            // shape, and swapping two of them still compiles.
            EpisodeContent(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .onGloballyPositioned { coordinates ->
                        contentTopY = with(density) { coordinates.positionInRoot().y.toDp() }
                        // Both positions are converted from pixels with the current density: at
                        // density 3, a content top of 600px becomes 200dp.
                        rootHeight = with(density) { coordinates.findRootCoordinates().size.height.toDp() }
                    },
                contentState,
                state.videoDetailData,
                state.displayCatalog,
                playerCodes,
                playerCodeToName,
                state.selection?.playerCode ?: state.displayPlayerCode,
                currentEpisodes,
                state.displayEpisodeNum ?: 1,
                state.likeState,
                state.favoriteState,
                state.isLocalOnlyVideo,
                state.isError,
                state.errorMessage,
                state.isDetailTabRefreshing(),
                { onAction(EpisodeAction.RetryLoad) },
                {
                    // Returns true when a pull-refresh action was available and dispatched, and
                    // false when the state offers none, so the caller can tell whether a refresh
                    // was started.
                    val action = state.detailPullRefreshActionOrNull()
                    if (action != null) {
                        onAction(action)
                        true
                    } else {
                        false
                    }
                },
                state.isDetailNotFound,
                { onAction(EpisodeAction.StaleBarRefreshClicked) },
                state.detailRemoteLoadError?.toFriendlyMessage(),
                state.isContentPreparing,
                state.isDetailRemovedWithCache,
                state.isDetailStaleBarShown,
                state.videoDetail is VideoDetailState.Loading || state.isDetailFromSnapshotAwaitingRemote,
                state.isDetailFirstLoading,
                state.videoDetail is VideoDetailState.Idle,
                state.isDetailAwaitingRemote,
                state.isEpisodeSectionLoading,
                state.recommendations,
                state.isRecommendationsPending,
                state.isRecommendationsLoadFailed,
                { onAction(EpisodeAction.RetryRecommendations()) },
                commentState.comments,
                commentState.totalCount,
                commentState.isLoadingMore,
                commentState.hasMore,
                commentState.sortBy,
                commentState,
                onCommentAction,
                reviewState,
                onReviewAction,
                tabCounts.comment,
                tabCounts.review,
                isDanmakuSwitchOn,
                isDanmakuInteractionAvailable,
                state.danmaku.toSendConfig(),
                { config -> onAction(EpisodeAction.UpdateDanmakuSendConfig(config)) },
                state.danmaku.inputDraft,
                { onAction(EpisodeAction.UpdateDanmakuDraft(it)) },
                onDanmakuInputClick,
                { content, config -> onAction(config.toSendDanmakuAction(content)) },
                danmakuInputPlaybackController,
                onBack,
                { onAction(EpisodeAction.SetDanmakuEnabledByUser(!isDanmakuSwitchOn)) },
                { playerCode -> onAction(EpisodeAction.SelectPlayer(playerCode)) },
                { onAction(EpisodeAction.ToggleVideoLike) },
                onNavigateToFeedback,
                { onAction(EpisodeAction.ToggleFavorite) },
                { ep -> onAction(EpisodeAction.SelectEpisode(ep.episodeName, ep.episodeNum)) },
                { film -> onNavigateToEpisode(film.id) },
                {
                    // A videoId that does not parse as a Long makes the download request do
                    // nothing; a missing active player code is sent as an empty string.
                    val videoIdValue = videoId.toLongOrNull()
                    if (videoIdValue != null) {
                        onDownload(videoIdValue, state.activePlayerCode ?: "")
                    }
                },
                { onAction(EpisodeAction.Share) },
                onVipExchangeClick,
                onTagClick,
                { visible -> contentSheetVisible = visible },
                DescriptionSheetPlacement.Bottom(contentTopY, rootHeight),
            )
        }
    }

    // The settings panel and report sheet are composed after the Column, outside it, so they are
    // not limited by its padding or weights.
    MoreSettingsPanelHost(
        visible = showSettingsPanel,
        state = state,
        playerState = playerState,
        danmakuInputPlaybackController = danmakuInputPlaybackController,
        fastSkipLockState = fastSkipLockState,
        enabled = isDanmakuInteractionAvailable,
        playerCodes = playerCodes,
        onAction = onAction,
        onDismissRequest = { showSettingsPanel = false },
        onDownload =
            remember(videoId, onDownload, state) {
                {
                    // Same rule as the content's download callback: a non-numeric videoId skips
                    // the download. This copy is remembered on videoId, onDownload and state.
                    val videoIdValue = videoId.toLongOrNull()
                    if (videoIdValue != null) {
                        onDownload(videoIdValue, state.activePlayerCode ?: "")
                    }
                }
            },
        onFeedback = onNavigateToFeedback,
        onModalVisibilityChange = { value: Boolean -> settingsSheetVisible = value },
    )

    // The report sheet's content is driven entirely by state.danmakuReport; its actions go through
    // the shared onAction.
    VerticalDanmakuReportSheet(
        report = state.danmakuReport,
        onAction = onAction,
    )
}

/**
 * 计算 VIP 横幅槽位，并在配额已结算时写入缓存。
 *
 * 入口暂不可用时：若此前从未显示或已隐藏则保持隐藏（并锁定为隐藏），否则保留占位。
 */
@Composable
fun rememberWatchAdVipBannerSlot(
    cache: WatchAdVipBannerDecisionCache?,
    cacheKey: String?,
    rewardAvailable: Boolean,
    quotaSettled: Boolean,
    quotaExhausted: Boolean,
    detailRemoved: Boolean,
    membership: CurrentMembership?,
    entryEnabled: Boolean = true,
    detailEntryVisible: Boolean? = null,
    quotaLoadFailed: Boolean = false,
    source: String? = null,
): WatchAdVipBannerSlot {
    // A null cache yields no snapshot, so the computed slot then relies only on live quota values.
    val cachedSnapshot = cache?.get(cacheKey)
    // The pure decision before the pending and latch overrides below are applied.
    val computedSlot =
        watchAdVipBannerSlot(
            rewardAvailable,
            quotaSettled,
            quotaExhausted,
            detailRemoved,
            membership,
            entryEnabled,
            detailEntryVisible,
            cachedSnapshot,
            quotaLoadFailed,
        )
    // Gated covers exactly the conditions under which watchAdVipBannerSlot returns Hidden at its
    // first check: no reward, a removed detail, or a disabled entry.
    val gated = !(rewardAvailable && !detailRemoved && entryEnabled)
    // Single-element arrays hold values across recompositions without being observable state, so
    // writing them does not schedule another recomposition.
    val lastSlot = remember { arrayOfNulls<WatchAdVipBannerSlot>(1) }
    // Once set, it is never cleared for the lifetime of this composition: every later pass yields
    // Hidden, because a pending entry then sees a previous Hidden and any other case hits the
    // latch.
    val hiddenLatched = remember { booleanArrayOf(false) }
    // Pending means the entry alone is disabled while the reward is available and the detail is
    // present.
    val entryPending = !entryEnabled && rewardAvailable && !detailRemoved
    val previousSlot = lastSlot[0]
    // Trace: on the first pass with entryEnabled false, reward true and the detail present,
    // previousSlot is null, so the slot is Hidden and the latch is set. If the previous slot was
    // Visible or Reserved, the pending entry yields Reserved instead, keeping its space.
    val keepHidden =
        entryPending && (previousSlot == null || previousSlot == WatchAdVipBannerSlot.Hidden)
    // Checked in priority order: keep hidden, then reserve for a pending entry, then the latch,
    // and only then the computed slot.
    val slot =
        when {
            keepHidden -> WatchAdVipBannerSlot.Hidden
            entryPending -> WatchAdVipBannerSlot.Reserved
            hiddenLatched[0] -> WatchAdVipBannerSlot.Hidden
            else -> computedSlot
        }
    // The latch and the last slot are written only after the composition is applied, so a
    // discarded composition leaves them unchanged.
    SideEffect {
        if (keepHidden) {
            hiddenLatched[0] = true
        }
        lastSlot[0] = slot
    }
    // Caches only quota that settled without a load failure and was not gated, so a failed or
    // gated pass never overwrites a stored snapshot.
    if (cache != null && cacheKey != null && quotaSettled && !quotaLoadFailed && !gated) {
        val snapshot = WatchAdVipQuotaSnapshot(quotaExhausted, detailEntryVisible)
        SideEffect {
            cache.put(cacheKey, snapshot)
        }
    }
    // Tracks the last logged slot separately, so each distinct slot value is logged once per
    // change rather than on every recomposition.
    val loggedSlot = remember { arrayOfNulls<WatchAdVipBannerSlot>(1) }
    SideEffect {
        val previousLogged = loggedSlot[0]
        // An unchanged slot writes no log line.
        if (previousLogged == slot) return@SideEffect
        loggedSlot[0] = slot
        if (previousLogged == null) {
            // The first log names where the decision came from: the caller's source or "gate" when
            // gated, then "settled", then "cache", else "guess".
            val firstSource =
                when {
                    gated -> source ?: "gate"
                    quotaSettled -> "settled"
                    cachedSnapshot != null -> "cache"
                    else -> "guess"
                }
            episodePerfLogger.i { "event=vip_banner_slot first=$slot source=$firstSource" }
        } else {
            // Later logs record the transition and whether quota had settled at that moment.
            episodePerfLogger.i {
                "event=vip_banner_slot changed=$previousLogged->$slot settled=$quotaSettled"
            }
        }
    }
    return slot
}

/**
 * Returns true only when the reward is available, quota is not exhausted, the detail is not
 * removed, and isWatchAdVipEntryVisible approves, given the entry visibility, whether membership
 * is Active, the entry-enabled flag and the fixed false and true arguments.
 */
fun shouldShowWatchAdVipBanner(
    rewardAvailable: Boolean,
    exhausted: Boolean,
    detailRemoved: Boolean,
    membership: CurrentMembership?,
    entryEnabled: Boolean,
    entryVisible: Boolean?,
): Boolean =
    rewardAvailable && !exhausted && !detailRemoved &&
        isWatchAdVipEntryVisible(
            entryVisible,
            membership is CurrentMembership.Active,
            entryEnabled,
            false,
            true,
        )

/**
 * Picks Hidden, Reserved or Visible from the reward, quota, detail, membership and cache inputs
 * without touching any state, so it can be called anywhere and tested directly.
 */
fun watchAdVipBannerSlot(
    rewardAvailable: Boolean,
    quotaSettled: Boolean,
    quotaExhausted: Boolean,
    detailRemoved: Boolean,
    membership: CurrentMembership?,
    entryEnabled: Boolean,
    detailEntryVisible: Boolean?,
    cachedSnapshot: WatchAdVipQuotaSnapshot?,
    quotaLoadFailed: Boolean,
): WatchAdVipBannerSlot {
    // Any of these three conditions hides the banner before quota or cache are considered.
    if (!rewardAvailable || detailRemoved || !entryEnabled) {
        return WatchAdVipBannerSlot.Hidden
    }
    // 配额未结算且无缓存时先占位
    if (!quotaSettled && cachedSnapshot == null) {
        return WatchAdVipBannerSlot.Reserved
    }
    // 配额已成功结算时以最新数据为准，否则优先使用缓存
    val snapshot =
        cachedSnapshot?.takeUnless { quotaSettled && !quotaLoadFailed }
            ?: WatchAdVipQuotaSnapshot(quotaExhausted, detailEntryVisible)
    // Trace of the snapshot choice: settled quota without a load failure discards the cache and
    // uses live values; settled quota with a load failure keeps the cache if present; unsettled
    // quota with a cache uses the cache. Without a cache, live values are always used.
    return if (
        shouldShowWatchAdVipBanner(
            rewardAvailable,
            snapshot.exhausted,
            detailRemoved,
            membership,
            entryEnabled,
            snapshot.entryVisible,
        )
    ) {
        WatchAdVipBannerSlot.Visible
    } else {
        WatchAdVipBannerSlot.Hidden
    }
}

/**
 * The reward counts as available only when the state reports a rewarded ad and the off flag is
 * false.
 */
fun watchAdVipRewardAvailable(
    rewardedAdAvailable: Boolean,
    off: Boolean,
): Boolean = rewardedAdAvailable && !off
