/*
 * Builds the episode detail area: a tab bar above a horizontal pager, with overlays stacked on top
 * and an episode bottom sheet below. The pager's pages come from the list of visible tabs:
 * comments, reviews, and a chapters page for any other tab. Data arrives as parameters and user
 * actions leave through callbacks, and comment actions are wrapped as CommentAction values sent to
 * onCommentAction. Local state is small: EpisodeContentState holds the pager and the current tab
 * list, and remembered flags track the episode and description sheets. Every open sheet, panel,
 * menu or editor is folded into one boolean that is reported through
 * ReportEpisodeModalLayerVisibility.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.shared.domain.comment.repository.CommentSortType
import com.yy.myuko.shared.presentation.navigation.LocalNavigationTransitioning
import com.yy.myuko.shared.presentation.screen.episode.EpisodeScreenWidgets
import com.yy.myuko.shared.presentation.screen.episode.EpisodeTab
import com.yy.myuko.shared.presentation.screen.episode.FavoriteUiState
import com.yy.myuko.shared.presentation.screen.episode.LikeUiState
import com.yy.myuko.shared.presentation.screen.episode.ReportEpisodeModalLayerVisibility
import com.yy.myuko.shared.presentation.screen.episode.episodeTraceMeasure
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentAction
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentDetails
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentState
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSendConfig
import com.yy.myuko.shared.presentation.screen.episode.component.EpisodeBottomSheet
import com.yy.myuko.shared.presentation.screen.episode.component.EpisodeSheetOpenGuard
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPanelSheet
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoDetailUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.latestEpisodeNum
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewAction
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuInputDraft
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Fetches nothing itself and renders only from its parameters. Some defaults are tied to other
 * parameters: onBackClick defaults to onPlaySourceClick, hotReviewCount to review.reviewCount, and
 * hotCommentCount to approvedCommentCount. When onCommentAction is null, every comment callback
 * below does nothing, and the report sheet gets an empty handler. danmakuInputPlaybackController
 * and descriptionSheetPlacement have no defaults, so every caller must supply them.
 */
@Composable
fun EpisodeContent(
    modifier: Modifier = Modifier,
    contentState: EpisodeContentState? = null,
    detail: VideoDetailUiModel? = null,
    playCatalog: PlayCatalogUiModel? = null,
    directors: List<String> = emptyList(),
    staffNames: Map<String, String> = emptyMap(),
    shareUrl: String? = null,
    episodes: List<EpisodeUiItem> = emptyList(),
    selectedEpisodeIndex: Int = 1,
    like: LikeUiState = LikeUiState(),
    favorite: FavoriteUiState = FavoriteUiState(),
    isDetailMissing: Boolean = false,
    isDetailLoaded: Boolean = false,
    userEmailOrName: String? = null,
    isCommenter: Boolean = false,
    onPlaySourceClick: () -> Unit = {},
    onLikeClick: () -> Boolean = { false },
    isDetailNotFound: Boolean = false,
    onBackClick: () -> Unit = onPlaySourceClick,
    playSourceButtonText: String? = null,
    isChinese: Boolean = false,
    isPlaySourceLoading: Boolean = false,
    showDownloadButton: Boolean = false,
    showFavoriteButton: Boolean = false,
    showLikeButton: Boolean = false,
    showShareButton: Boolean = false,
    showEpisodeSection: Boolean = false,
    showRecommendationSection: Boolean = false,
    recommendations: List<FilmUiModel> = emptyList(),
    isRecommendationsLoading: Boolean = false,
    isRecommendationsFetchingMore: Boolean = false,
    onRequestRecommendations: () -> Unit = {},
    comments: List<Comment> = emptyList(),
    approvedCommentCount: Int = 0,
    isCommentListCountKnown: Boolean = false,
    showCommentCountSection: Boolean = true,
    commentSort: CommentSortType = CommentSortType.HOT,
    comment: CommentState = CommentState(),
    onCommentAction: ((CommentAction) -> Unit)? = null,
    review: ReviewState = ReviewState(),
    onReviewAction: (ReviewAction) -> Unit = {},
    hotReviewCount: Int? = review.reviewCount,
    hotCommentCount: Int? = approvedCommentCount,
    isCommentsLoading: Boolean = true,
    canRequestComments: Boolean = true,
    danmakuSendConfig: DanmakuSendConfig = DanmakuSendConfig(),
    onDanmakuSendConfigChange: (DanmakuSendConfig) -> Unit = {},
    danmakuDraft: DanmakuInputDraft = DanmakuInputDraft(),
    onDanmakuDraftChange: (String) -> Unit = {},
    onRequestOpenDanmakuInput: (() -> Unit) -> Unit = {},
    onDanmakuSend: (String, DanmakuSendConfig) -> Unit = { _, _ -> },
    danmakuInputPlaybackController: DanmakuInputPlaybackController,
    onBackToPlayer: () -> Unit = {},
    onReportContent: () -> Unit = {},
    onHorizontalSwipe: (String) -> Unit = {},
    onBack: () -> Unit = {},
    onCommentDetail: () -> Unit = {},
    onEpisodeRemoved: () -> Unit = {},
    onEpisodeSelection: (EpisodeUiItem) -> Unit = {},
    onRecommendationClick: (FilmUiModel) -> Unit = {},
    onDownloadClick: () -> Unit = {},
    onFavoriteClick: () -> Unit = {},
    onEpisodeBsOpened: () -> Unit = {},
    onShare: (String) -> Unit = {},
    onSetReportEpisodeModalLayerVisible: (Boolean) -> Unit = {},
    descriptionSheetPlacement: DescriptionSheetPlacement,
    isDramaFinished: Boolean = false,
) {
    // The early return for a missing detail leaves this Column lambda, so anything composed before
    // that return still runs.
    Column(
        modifier = modifier.episodeContentSkinsBackground(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Used only to animate the pager when a tab is tapped, and it is cancelled when this
        // composable leaves composition.
        val scope = rememberCoroutineScope()
        // A contentState from the caller lets the caller own the pager position and tab list;
        // otherwise they are remembered here and lost when this composable leaves.
        val episodeContentState = contentState ?: rememberEpisodeContentState()
        val pagerState = episodeContentState.pagerState
        // The wanted tab list depends only on whether comments are enabled, so it changes when
        // that flag flips.
        val wantedTabs = visibleEpisodeTabs(comment.commentEnabled)
        // Keep the pager on the same tab when the set of visible tabs changes.
        LaunchedEffect(wantedTabs) {
            // Returns early when the stored list already matches, as on the first run after a
            // restored content state, so the pager is not moved for nothing.
            val currentTabs = episodeContentState.visibleTabs.value
            if (currentTabs == wantedTabs) {
                return@LaunchedEffect
            }
            // The selected tab must be read from the old list before the list is replaced; after
            // the swap, currentPage would index into the new list. A page index past the old list
            // gives null, and indexOf(null) then yields -1.
            val selectedTab = currentTabs.getOrNull(pagerState.currentPage)
            // Example: the old list has Reviews at index 2 and the pager is on page 2. The new
            // list drops one earlier tab and has Reviews at index 1, so restoredPage is 1. If the
            // selected tab is gone, indexOf returns -1, and the pager falls back to page 0.
            episodeContentState.visibleTabs.value = wantedTabs
            val restoredPage =
                wantedTabs.indexOf(selectedTab).takeIf { it >= 0 }
                    ?: 0
            // scrollToPage suspends and jumps without animation. The check skips the call when the
            // index happens to be unchanged.
            if (pagerState.currentPage != restoredPage) {
                pagerState.scrollToPage(restoredPage)
            }
        }
        // Composition reads the stored list rather than wantedTabs. For the frames before the
        // effect swaps it, the pager keeps showing the old tabs, which matches its
        // still-unadjusted page.
        val tabs = episodeContentState.visibleTabs.value
        // The panel items are rebuilt only when the catalog, directors or staff names change by
        // equality.
        val playSourceButtons =
            remember(playCatalog, directors, staffNames) {
                buildPlaySourcePanelItems(playCatalog, directors, staffNames)
            }
        val commentDetail = comment.detailComment
        // While the comment input is hidden the counter is passed as 0, so consumers never see a
        // count left over from an earlier input.
        val inputFocusRequestCount =
            if (comment.isInputVisible) comment.inputFocusRequestCount else 0L
        var showEpisodeSheet by remember { mutableStateOf(false) }
        val sheetGuard = remember { EpisodeSheetOpenGuard() }
        var isDescriptionSheetVisible by remember { mutableStateOf(false) }
        // Recomputed on every composition, so the reported flag follows each of these sources as
        // it opens or closes.
        ReportEpisodeModalLayerVisibility(
            isDescriptionSheetVisible ||
                danmakuInputPlaybackController.isInputVisible ||
                showEpisodeSheet ||
                commentDetail != null ||
                comment.isInputVisible ||
                comment.menuVisibleCommentId != null ||
                comment.reportTargetComment != null ||
                review.isEditorVisible ||
                review.menuReviewId != null ||
                review.reportReviewId != null,
            onSetReportEpisodeModalLayerVisible,
        )

        // Both flags must hold, so a detail that is still loading never shows the not-found view.
        // The return skips the tab bar, pager, overlays and bottom sheet, but the tab effect and
        // the modal report above have already run.
        if (isDetailLoaded && isDetailNotFound) {
            DetailNotFoundState(onBackToPlayer, Modifier.fillMaxSize())
            return@Column
        }

        // Children draw in order, so the comment detail, report sheet, tap catcher and danmaku
        // panel all sit above the pager column.
        Box(contentAlignment = Alignment.TopStart) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A tab's presence in the current list decides whether the tab bar offers it.
                val canCreateComment = EpisodeTab.Comments in tabs
                val canCreateReview = EpisodeTab.Reviews in tabs
                // Tapping a tab animates the pager to that index. The danmaku button hands
                // showInput to onRequestOpenDanmakuInput as a callback, so the caller decides
                // whether and when the input actually opens.
                TabBar(
                    pagerState.currentPage,
                    isCommentsLoading,
                    canRequestComments,
                    { index -> scope.launch { pagerState.animateScrollToPage(index) } },
                    { onRequestOpenDanmakuInput { danmakuInputPlaybackController.showInput() } },
                    onReportContent,
                    episodeTabBarAbovePager(Modifier).episodeTraceMeasure("R39:TabBar.measure"),
                    reviewCount = hotReviewCount,
                    commentCount = hotCommentCount,
                    hasCommentTab = canCreateComment,
                    hasReviewTab = canCreateReview,
                )
                // This is a State whose value is read inside snapshotFlow, so the effect below
                // sees each change to it.
                val navTransitioning = LocalNavigationTransitioning.current
                // Pages beyond the viewport are only precomposed once the navigation
                // transition is over, a frame has passed and a short delay elapsed.
                var commentsPrecomposeArmed by remember { mutableStateOf(false) }
                // Runs once while this composable stays in composition; if it leaves and returns,
                // the armed flag starts false again.
                LaunchedEffect(Unit) {
                    // first() suspends until a non-transitioning value appears, and it returns at
                    // once if no transition is in progress.
                    snapshotFlow { navTransitioning.value }.first { transitioning -> !transitioning }
                    // Waits for one frame to be produced before the delay starts counting.
                    withFrameNanos { }
                    delay(800L)
                    commentsPrecomposeArmed = true
                }
                // The number of precomposed pages beyond the viewport comes from the armed flag,
                // the current page and the comments tab index, which is -1 when there is no
                // comments tab.
                HorizontalPager(
                    state = pagerState,
                    modifier =
                        Modifier
                            .episodeTraceMeasure("R39:EpisodePager.measure"),
                    beyondViewportPageCount =
                        commentsPrecomposeBeyondCount(
                            commentsPrecomposeArmed,
                            pagerState.currentPage,
                            tabs.indexOf(EpisodeTab.Comments),
                        ),
                ) { page ->
                    when (tabs.getOrNull(page)) {
                        // Each page looks up its tab by index. Any tab other than Comments or
                        // Reviews, and an index past the list, renders the chapters page.
                        EpisodeTab.Comments ->
                            CommentsTab(
                                detailComment = commentDetail,
                                comments = comments,
                                isCommentCountKnown = isCommentListCountKnown,
                                showCommentCountSection = showCommentCountSection,
                                commentState = comment,
                                inputFocusRequestCount = inputFocusRequestCount,
                                contentState = episodeContentState,
                                pagerState = pagerState,
                                onCommentAction = onCommentAction,
                                sort = commentSort,
                                isCommenter = isCommenter,
                                userName = userEmailOrName,
                            )

                        // The reviews page needs a non-null user name, so a missing one is passed
                        // as an empty string.
                        EpisodeTab.Reviews ->
                            ReviewsTab(
                                contentState = episodeContentState,
                                reviewState = review,
                                userName = userEmailOrName.orEmpty(),
                                onReviewAction = onReviewAction,
                            )

                        else ->
                            ChaptersTab(
                                detail = detail,
                                shareUrl = shareUrl,
                                episodes = episodes,
                                selectedEpisodeIndex = selectedEpisodeIndex,
                                like = like,
                                favorite = favorite,
                                isDetailMissing = isDetailMissing,
                                isDetailLoaded = isDetailLoaded,
                                playSourceButtonText = playSourceButtonText,
                                playSourceButtons = playSourceButtons,
                                staffNames = staffNames,
                                onPlaySourceClick = onPlaySourceClick,
                                isPlaySourceLoading = isPlaySourceLoading,
                                onLikeClick = onLikeClick,
                                onBackClick = onBackClick,
                                isChinese = isChinese,
                                showDownloadButton = showDownloadButton,
                                showFavoriteButton = showFavoriteButton,
                                showLikeButton = showLikeButton,
                                showShareButton = showShareButton,
                                showEpisodeSection = showEpisodeSection,
                                showRecommendationSection = showRecommendationSection,
                                recommendations = recommendations,
                                isRecommendationsLoading = isRecommendationsLoading,
                                isRecommendationsFetchingMore =
                                    isRecommendationsFetchingMore,
                                onEnsureRecommendations = onRequestRecommendations,
                                onRecommendationClick = onRecommendationClick,
                                onHorizontalSwipe = onHorizontalSwipe,
                                onShare = onShare,
                                onBack = onBack,
                                onCommentDetail = onCommentDetail,
                                onEpisodeRemoved = onEpisodeRemoved,
                                onDownloadClick = onDownloadClick,
                                onFavoriteClick = onFavoriteClick,
                                onEpisodeBsOpened = onEpisodeBsOpened,
                                onEpisodeSelection = onEpisodeSelection,
                                descriptionSheetPlacement = descriptionSheetPlacement,
                                onShowEpisodeSheet = {
                                    sheetGuard.trySheetOpen(onShow = { showEpisodeSheet = true })
                                },
                                onShowDescriptionSheet = { isDescriptionSheetVisible = true },
                            )
                    }
                }
            }
            // The back handler intercepts back only while a comment detail is open; otherwise back
            // presses pass through.
            val commentDetailBackEnabled =
                commentDetail != null
            // The same close action serves both the system back handler and the detail's own close
            // control, so both paths send CloseDetail.
            val closeCommentDetail: () -> Unit = {
                onCommentAction?.invoke(CommentAction.CloseDetail)
            }
            BackHandler(enabled = commentDetailBackEnabled, onBack = closeCommentDetail)
            // Always composed, even with no detail open. In that case it receives
            // EmptyDetailComment, a visibility argument of false, and a focus count of 0. Replies,
            // likes, sorting, menus and drafts are each forwarded as the matching CommentAction.
            EpisodeScreenWidgets.CommentDetails(
                commentDetail ?: EmptyDetailComment,
                commentDetail != null,
                comment.replyTargetContext,
                closeCommentDetail,
                {},
                {},
                {},
                {},
                { target -> onCommentAction?.invoke(CommentAction.ToggleLike(target)) },
                { target -> onCommentAction?.invoke(CommentAction.StartReply(commentDetail, target)) },
                {},
                true,
                { draftKey, content, rootId, parentId, replyToUserId, replyToUserName ->
                    onCommentAction?.invoke(
                        CommentAction.SubmitReply(draftKey, content, rootId, parentId, replyToUserId, replyToUserName),
                    )
                },
                { text -> onCommentAction?.invoke(CommentAction.UpdateDraft(text)) },
                comment.replySortBy,
                { sortType -> onCommentAction?.invoke(CommentAction.ChangeReplySort(sortType)) },
                {
                    // Loads more replies only while a root comment is open. It passes the current
                    // reply sort, so the next page matches the order already shown.
                    commentDetail?.let { root ->
                        onCommentAction?.invoke(CommentAction.LoadMoreReplies(root, comment.replySortBy))
                    }
                },
                comment.replyHasMore,
                comment.isLoadingReplies,
                comment.menuVisibleCommentId,
                { commentId -> onCommentAction?.invoke(CommentAction.ShowMenu(commentId)) },
                comment.isMenuOwnedByCurrentUser,
                comment.canReportMenuTarget,
                { item -> onCommentAction?.invoke(CommentAction.MenuItemClick(item, comment, commentDetail)) },
                { onCommentAction?.invoke(CommentAction.DismissMenu) },
                { onCommentAction?.invoke(CommentAction.DismissInput) },
                if (commentDetail == null) 0L else inputFocusRequestCount,
                comment.drafts,
                comment.postingDraftKeys,
                { key, text -> onCommentAction?.invoke(CommentAction.DraftChanged(key, text)) },
            )
            // The sheet exists only while a report target is set. Its visible flag is always true,
            // so clearing the target through DismissReport removes the sheet.
            comment.reportTargetComment?.let { reportComment ->
                VerticalPanelSheet(
                    visible = true,
                    onDismissRequest = { onCommentAction?.invoke(CommentAction.DismissReport) },
                    dragEnabled = true,
                    title = { ReportSheetTitle() },
                ) { topReselectHandler ->
                    ReportSheet(
                        commentState = comment,
                        comment = reportComment,
                        onAction = onCommentAction ?: {},
                        onTabReselect = topReselectHandler,
                    )
                }
            }
            // A full-size clickable layer drawn under the danmaku panel. A tap anywhere outside
            // the panel hides the input, and the null interaction source means no interactions are
            // recorded.
            if (danmakuInputPlaybackController.isInputVisible) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .clickable(
                                interactionSource = null,
                                indication = LocalFocusRingOnlyIndication.current,
                                enabled = true,
                                onClick = { danmakuInputPlaybackController.hideInput() },
                            ),
                )
            }
            // Enters with a fade only. On exit it slides down by its own full height while fading,
            // and it is anchored to the bottom centre of the Box.
            androidx.compose.animation.AnimatedVisibility(
                visible = danmakuInputPlaybackController.isInputVisible,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                // The panel edits the draft through onDanmakuDraftChange and sends the text with
                // the current config through onDanmakuSend. The controller decides its visibility.
                DanmakuInputPanel(
                    draft = danmakuDraft,
                    controller = danmakuInputPlaybackController,
                    onSend = onDanmakuSend,
                    sendConfig = danmakuSendConfig,
                    onSendConfigChange = onDanmakuSendConfigChange,
                    onTextChanged = onDanmakuDraftChange,
                )
            }
        }
        // Placed after the Box in the outer Column. The status text is null when detail is null,
        // and otherwise is built from the latest episode number among the episodes. Dismissing
        // goes through sheetGuard.closeSheet, the counterpart of trySheetOpen used when the sheet
        // opens.
        EpisodeBottomSheet(
            showEpisodeSheet,
            episodes,
            selectedEpisodeIndex,
            detail?.episodeStatusText(latestEpisodeNum(episodes)),
            isDramaFinished,
            { sheetGuard.closeSheet(onHide = { showEpisodeSheet = false }) },
            { episode ->
                onEpisodeSelection(episode)
                // After a selection the sheet is hidden by clearing the flag directly, once
                // onEpisodeSelection has run, rather than through sheetGuard.closeSheet.
                showEpisodeSheet = false
            },
        )
    }
}
