/*
 * Composes the wide episode screen from EpisodeState. The player and the fixed-width detail column
 * sit side by side in a Row padded by the system-bar insets, and the more-settings panel host is
 * stacked over them. No data is changed here: every user intent goes back out through onAction,
 * onCommentAction, onReviewAction or the navigation callbacks. Four locally remembered sheet flags
 * link the pieces. The player opens the more-settings host, and the player, content and
 * settings-panel sheets write flags that are combined into one modal-layer report. One computed
 * column width sizes both the detail column and the description sheet placement.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.system.LocalPlatform
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.feature.videoplayer.ui.gesture.mouseFamily
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration
import com.yy.myuko.shared.domain.video.error.toFriendlyMessage
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import com.yy.myuko.shared.presentation.ad.rememberLoadingAdTaskCode
import com.yy.myuko.shared.presentation.ad.rememberTaskRewardSlotVerdict
import com.yy.myuko.shared.presentation.navigation.LocalNavigationTransitioning
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.ReportEpisodeModalLayerVisibility
import com.yy.myuko.shared.presentation.screen.episode.ScreenMode
import com.yy.myuko.shared.presentation.screen.episode.VideoDetailState
import com.yy.myuko.shared.presentation.screen.episode.WatchAdVipBannerDecisionCache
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
import com.yy.myuko.shared.presentation.screen.episode.layout.narrownormal.NarrowNormalPlayerContent
import com.yy.myuko.shared.presentation.screen.episode.player.panel.HorizontalDanmakuReportPanel
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewAction
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.detailPullRefreshActionOrNull
import com.yy.myuko.shared.presentation.screen.episode.statemachine.isDetailTabRefreshing
import com.yy.myuko.shared.presentation.screen.episode.widget.DescriptionSheetPlacement
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeContent
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeContentState
import com.yy.myuko.shared.presentation.screen.episode.widget.LocalRecommendationsComposeReady
import com.yy.myuko.shared.presentation.screen.episode.widget.episodeInsetsBackdrop
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberEnterTransitionBelowFoldReady
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberEpisodeTabCounts

import org.openani.mediamp.MediampPlayer

/**
 * 宽屏普通布局：左侧为播放器，右侧为固定宽度的详情栏。
 */
@Composable
fun WideNormalLayout(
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
    isDanmakuInputVisible: Boolean,
    isPipSupported: Boolean,
    title: String?,
    isFullscreenSupported: Boolean = false,
    isSubtitleEnabled: Boolean = false,
    membership: CurrentMembership? = null,
    isShowVipBanner: Boolean = true,
    loginState: LoginState? = null,
    bannerDecisionCache: WatchAdVipBannerDecisionCache? = null,
    onWatchAdVipBannerClick: () -> Unit = {},
    onAction: (EpisodeAction) -> Unit,
    onCommentAction: (CommentAction) -> Unit,
    onReviewAction: (ReviewAction) -> Unit,
    onBack: () -> Unit,
    onPortraitFullscreen: () -> Unit,
    onLandscapeFullscreen: () -> Unit,
    onStartPlayback: () -> Unit,
    onNavigateToEpisode: (String) -> Unit,
    onDownload: (videoId: Long, playerCode: String) -> Unit,
    onNavigateToWelfare: () -> Unit,
    onNavigateToFeedback: () -> Unit,
    onDanmakuInputClick: (() -> Unit) -> Unit,
    onVipExchangeClick: () -> Unit,
    onTagClick: (String) -> Unit,
    onModalLayerVisibilityChange: (Boolean) -> Unit = {},
) {
    // Read once per composition so the error-panel line switch below can show its tip through the
    // same controller the player uses.
    val playerTipController = LocalPlayerTipController.current
    // Keyed on videoDetailData, so the map is rebuilt only when the detail object changes. orEmpty
    // gives an empty value while detail is still null, which lets the error panel and
    // EpisodeContent take it without null checks.
    val playerCodeToName =
        remember(state.videoDetailData) {
            state.videoDetailData?.playerCodeToName.orEmpty()
        }
    // Keyed on displayCatalog and displayPlayerCode only, so the episode list is recomputed when
    // either of those two values changes and reused on every other recomposition.
    val displayEpisodes =
        remember(state.displayCatalog, state.displayPlayerCode) {
            state.displayEpisodes
        }
    // Opened by the player's more-settings callback and closed by the host's dismiss callback. It
    // drives MoreSettingsPanelHost directly and is not part of the modal-layer report below.
    var moreSettingsSheetVisible by remember { mutableStateOf(false) }
    // Set through callbacks handed to child composables, which report their own sheet or panel
    // visibility back here.
    var playerSheetVisible by remember { mutableStateOf(false) }
    var contentSheetVisible by remember { mutableStateOf(false) }
    var aniSettingsPanelVisible by remember { mutableStateOf(false) }
    // Reports one combined flag: true while any of the player sheet, content sheet or settings
    // panel is open, and false only when all three are closed.
    ReportEpisodeModalLayerVisibility(
        playerSheetVisible || contentSheetVisible || aniSettingsPanelVisible,
        onModalLayerVisibilityChange,
    )
    // The platform's mouse family is passed to the player as its gesture family, so pointer
    // handling follows the running platform.
    val gestureFamily = LocalPlatform.current.mouseFamily
    // The one availability value is shared by EpisodeContent and MoreSettingsPanelHost. Its
    // callback turns the session key it receives into an internal action that marks danmaku
    // playback as started for that session.
    val danmakuInteractionAvailable =
        rememberDanmakuInteractionAvailable(state, playerState) { sessionKey ->
            onAction(EpisodeAction.InternalMarkDanmakuPlaybackStarted(sessionKey))
        }

    // BoxWithConstraints exposes maxWidth, which the detail column width is derived from. It also
    // lets the settings host, declared after the Row, draw over the whole area.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The same width is used for the detail column and for DescriptionSheetPlacement.End, so
        // the description sheet lines up with the column it opens from.
        val rightWidth = episodeWideContentWidth(maxWidth)
        val systemBars = MyukoWindowInsets.systemBars

        // The backdrop modifier comes before windowInsetsPadding, so it sees the full unpadded
        // bounds. The player and column are laid out inside the inset area.
        Row(
            modifier =
                Modifier
                    .fillMaxSize()
                    .episodeInsetsBackdrop(systemBars)
                    .windowInsetsPadding(systemBars),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The arguments are positional, so their order must match the callee's parameters
            // exactly. The cover-hidden flag is inverted into a show-play-button flag. weight(1f)
            // gives the player all width left after the fixed column. Skip configuration falls
            // back to SkipConfiguration.Default whenever the state is not Active.
            NarrowNormalPlayerContent(
                playerState,
                fastSkipLockState,
                gestureFamily,
                isDanmakuEnabled,
                danmaku,
                isDanmakuInputVisible,
                state.isPlayRequestPending,
                state.playIntentBlockedMessage,
                !state.isCoverPlayButtonHidden,
                isPipSupported,
                state.isCastAvailable,
                state.pip.autoEnterPreferred,
                ScreenMode.WideNormal,
                onAction,
                danmakuInputPlaybackController::onPlaybackToggledByUser,
                onBack,
                onPortraitFullscreen,
                onLandscapeFullscreen,
                onStartPlayback,
                { moreSettingsSheetVisible = true },
                {
                    // Error-panel "next line" action. It hands over the current catalog, the
                    // selected player code, code-to-name map, the lines already tried and the
                    // selection. A chosen line is dispatched as SelectPlayer with its tip, and
                    // tips are shown through the player tip controller.
                    switchToNextLineFromErrorPanel(
                        state.currentCatalog,
                        state.selection?.playerCode,
                        playerCodeToName,
                        { code, tip -> onAction(EpisodeAction.SelectPlayer(code, tip)) },
                        playerTipController::show,
                        state.errorPanelTriedLines,
                        state.selection,
                    )
                },
                onNavigateToFeedback,
                {
                    // The danmaku report panel is passed as a content slot and animates in and out
                    // with state.danmakuReport.isVisible.
                    AnimatedVisibility(
                        visible = state.danmakuReport.isVisible,
                    ) {
                        // Every field comes from state.danmakuReport, and each edit is sent as its
                        // own action. The panel keeps no local copy, so it always shows the state
                        // machine's current report draft.
                        HorizontalDanmakuReportPanel(
                            reason = state.danmakuReport.reason,
                            detail = state.danmakuReport.detail,
                            danmakuText = state.danmakuReport.danmakuText,
                            blockUser = state.danmakuReport.blockUser,
                            canBlock = state.danmakuReport.canBlock,
                            submitting = state.danmakuReport.isSubmitting,
                            onReasonChange = { reason ->
                                onAction(EpisodeAction.SelectDanmakuReportReason(reason))
                            },
                            onDetailChange = { detail -> onAction(EpisodeAction.ChangeDanmakuReportDetail(detail)) },
                            onBlockUserChange = { onAction(EpisodeAction.ChangeDanmakuReportBlockUser(it)) },
                            onDismiss = {
                                if (!state.danmakuReport.isSubmitting) {
                                    // Only reached when no submission is in flight; a dismiss
                                    // request during submitting is dropped, so the panel stays
                                    // open until the submit settles.
                                    onAction(EpisodeAction.DismissDanmakuReport)
                                }
                            },
                            onSubmit = { onAction(EpisodeAction.SubmitDanmakuReport) },
                        )
                    }
                },
                title,
                state.playback,
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                state.canSwitchSource,
                isFullscreenSupported,
                isSubtitleEnabled,
                { playerSheetVisible = it },
                false,
                (state as? EpisodeState.Active)?.skip?.configuration ?: SkipConfiguration.Default,
                onOpenVipExchange = onVipExchangeClick,
            )

            // The fixed-width column holds the VIP banner slot on top, then EpisodeContent, which
            // fills the remaining height through its own weight(1f).
            Column(
                modifier =
                    Modifier
                        .width(rightWidth)
                        .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This verdict's off flag is combined with state.isRewardedAdAvailable to decide
                // whether the watch-ad reward counts as available.
                val watchAdTaskSlotVerdict = rememberTaskRewardSlotVerdict()
                // The cache key depends on login state and membership, so cached banner decisions
                // are looked up per login and membership combination.
                val bannerCacheKey = watchAdVipBannerCacheKey(loginState, membership)
                // Non-Active states read as false for the quota-settled, quota-exhausted and
                // quota-load-failed flags and as null for entry visibility. A removed detail and
                // the isShowVipBanner switch feed the same decision.
                val watchAdVipBannerSlot =
                    rememberWatchAdVipBannerSlot(
                        bannerDecisionCache,
                        bannerCacheKey,
                        watchAdVipRewardAvailable(state.isRewardedAdAvailable, watchAdTaskSlotVerdict.off),
                        (state as? EpisodeState.Active)?.vipAdQuotaSettled == true,
                        (state as? EpisodeState.Active)?.isVipAdQuotaExhausted == true,
                        state.isDetailRemoved,
                        membership,
                        isShowVipBanner,
                        (state as? EpisodeState.Active)?.vipAdEntryVisible,
                        (state as? EpisodeState.Active)?.vipAdQuotaLoadFailed == true,
                    )
                // The currently loading ad task code is compared with WatchAdGetVip below, so the
                // banner gets true only while that particular task is loading.
                val loadingAdTaskCode = rememberLoadingAdTaskCode()
                // Renders whatever slot the decision above produced. Clicks go to
                // onWatchAdVipBannerClick, and the third argument is the loading flag computed
                // from the ad task code.
                WatchAdVipBannerSlotHost(
                    watchAdVipBannerSlot,
                    onWatchAdVipBannerClick,
                    loadingAdTaskCode == AdTaskCode.WatchAdGetVip,
                )

                // Computed from the video id and the comment and review states. Only the comment
                // and review counts are read, as the tab badge numbers for EpisodeContent.
                val tabCounts = rememberEpisodeTabCounts(videoId, commentState, reviewState)
                // Readiness depends on whether a navigation transition is running and on the
                // detail scroll state. It is exposed through LocalRecommendationsComposeReady, so
                // below-the-fold content inside EpisodeContent can read it without an extra
                // parameter.
                val detailBelowFoldComposeReady =
                    rememberEnterTransitionBelowFoldReady(
                        LocalNavigationTransitioning.current,
                        contentState.detailScrollState,
                    )

                CompositionLocalProvider(LocalRecommendationsComposeReady provides detailBelowFoldComposeReady) {
                    // This is a long positional list, so any change to the callee's parameter
                    // order must be mirrored here. The explicit selection's player code wins over
                    // displayPlayerCode. The episode number defaults to 1 when none is displayed.
                    // The detail counts as loading either while VideoDetailState.Loading or while
                    // a snapshot waits for remote data.
                    EpisodeContent(
                        Modifier.fillMaxWidth().weight(1f),
                        contentState,
                        state.videoDetailData,
                        state.displayCatalog,
                        playerCodes,
                        playerCodeToName,
                        state.selection?.playerCode ?: state.displayPlayerCode,
                        displayEpisodes,
                        state.displayEpisodeNum ?: 1,
                        state.likeState,
                        state.favoriteState,
                        state.isLocalOnlyVideo,
                        state.isError,
                        state.errorMessage,
                        state.isDetailTabRefreshing(),
                        { onAction(EpisodeAction.RetryLoad) },
                        {
                            // Pull-to-refresh reports whether it started anything. It returns true
                            // after dispatching the action the state machine offers, and false
                            // when detailPullRefreshActionOrNull yields null, for example when no
                            // refresh applies in the current state.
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
                        danmakuInteractionAvailable,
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
                        { ep ->
                            onAction(EpisodeAction.SelectEpisode(ep.episodeName, ep.episodeNum))
                        },
                        { film ->
                            onNavigateToEpisode(film.id)
                        },
                        {
                            // Download needs a numeric id. If videoId does not parse as a Long,
                            // for example "abc", nothing is dispatched. A missing active player
                            // code is passed on as an empty string.
                            val id = videoId.toLongOrNull()
                            if (id != null) {
                                onDownload(id, state.activePlayerCode ?: "")
                            }
                        },
                        { onAction(EpisodeAction.Share) },
                        onVipExchangeClick,
                        onTagClick,
                        { contentSheetVisible = it },
                        DescriptionSheetPlacement.End(rightWidth),
                        true,
                    )
                }
            }
        }

        // Declared after the Row inside the Box, so it is drawn above both the player and the
        // detail column. Its visibility is the local moreSettingsSheetVisible flag, and its
        // dismiss callback resets that flag to false.
        MoreSettingsPanelHost(
            moreSettingsSheetVisible,
            state,
            playerState,
            danmakuInputPlaybackController,
            fastSkipLockState,
            danmakuInteractionAvailable,
            playerCodes,
            onAction,
            { moreSettingsSheetVisible = false },
            {
                // Same rule as the content's download action: a non-numeric videoId does nothing,
                // and a null active player code becomes an empty string.
                val id = videoId.toLongOrNull()
                if (id != null) {
                    onDownload(id, state.activePlayerCode ?: "")
                }
            },
            onNavigateToFeedback,
            { aniSettingsPanelVisible = it },
            true,
            isFullscreenSupported,
        )
    }
}
