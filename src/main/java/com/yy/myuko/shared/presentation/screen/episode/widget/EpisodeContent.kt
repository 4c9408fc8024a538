/*
 * Lays out the episode screen body: a tab bar above a horizontal pager whose pages come from a
 * visible-tab list kept in EpisodeContentState, with comment detail, a comment report sheet, the
 * danmaku input and the episode bottom sheet stacked on top. Most state is hoisted: callers pass
 * flags and callbacks, and each comment event is turned into a CommentAction by small helpers and
 * sent to one optional handler, so a null handler turns them into no-ops. Local state is limited
 * to the episode sheet flag behind EpisodeSheetOpenGuard, the description sheet flag and a
 * precompose switch for off-screen pages. All overlay flags are ORed into one modal-layer report.
 * DetailPullIndicatorGate shows the detail pull indicator only for refreshes a pull started.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.platform.testTag
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.VerticalPullTLoadLayout
import com.yy.myuko.core.ui.foundation.widgets.rememberLoadLayoutState
import com.yy.myuko.shared.domain.comment.repository.CommentSortType
import com.yy.myuko.shared.presentation.navigation.LocalNavigationTransitioning
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.EmptyVideoHolder
import com.yy.myuko.shared.presentation.screen.episode.EpisodeScreenWidgets
import com.yy.myuko.shared.presentation.screen.episode.EpisodeTab
import com.yy.myuko.shared.presentation.screen.episode.FavoriteUiState
import com.yy.myuko.shared.presentation.screen.episode.LikeUiState
import com.yy.myuko.shared.presentation.screen.episode.LocalEpisodeDetailPageDeferred
import com.yy.myuko.shared.presentation.screen.episode.ReportEpisodeModalLayerVisibility
import com.yy.myuko.shared.presentation.screen.episode.episodeTraceMeasure
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentAction
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentDetails
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentState
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentsPage
import com.yy.myuko.shared.presentation.screen.episode.comment.ReplyTargetContext
import com.yy.myuko.shared.presentation.screen.episode.comment.ReportReason
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentMenuItem
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputBar
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSendConfig
import com.yy.myuko.shared.presentation.screen.episode.component.EpisodeBottomSheet
import com.yy.myuko.shared.presentation.screen.episode.component.EpisodeSheetOpenGuard
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.CommentReportPanel
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPanelSheet
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoDetailUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.latestEpisodeNum
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewAction
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewPage
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuInputDraft
import com.yy.myuko.shared.presentation.widget.EmptyHint
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@JvmField
val initialValue: Int = 0

// Placeholder comment with empty text fields; all other fields keep their defaults.
private val EmptyDetailComment: Comment = Comment(
    comment = "",
    totalLikes = 0L,
    name = "",
    date = 0L,
)

/**
 * Episode screen body: a tab bar over a pager of the detail, comments and reviews. Comment detail,
 * the report sheet, danmaku input and the episode sheet are layered on top. Most parameters pass
 * straight through to the tabs.
 */
@Composable
fun EpisodeContent(
    modifier: Modifier = Modifier,
    contentState: EpisodeContentState? = null,
    detail: VideoDetailUiModel? = null,
    playCatalog: PlayCatalogUiModel? = null,
    playerCodes: List<String> = emptyList(),
    playerCodeToName: Map<String, String> = emptyMap(),
    selectedPlayerCode: String? = null,
    episodes: List<EpisodeUiItem> = emptyList(),
    selectedEpisodeIndex: Int = 1,
    like: LikeUiState = LikeUiState(),
    favorite: FavoriteUiState = FavoriteUiState(),
    isLocalOnlyVideo: Boolean = false,
    isDetailError: Boolean = false,
    detailErrorMessage: String? = null,
    isDetailRefreshing: Boolean = false,
    onDetailRetry: () -> Unit = ::noOpAction,
    onDetailPullRefresh: () -> Boolean = { false },
    isDetailNotFound: Boolean = false,
    onStaleBarRefresh: () -> Unit = onDetailRetry,
    detailRemoteLoadError: String? = null,
    isContentPreparing: Boolean = false,
    isDetailRemovedWithCache: Boolean = false,
    isDetailStaleBarShown: Boolean = false,
    isDetailLoading: Boolean = false,
    isDetailFirstLoading: Boolean = false,
    isDetailIdle: Boolean = false,
    isDetailAwaitingRemote: Boolean = false,
    isEpisodeSectionLoading: Boolean = false,
    recommendations: List<FilmUiModel> = emptyList(),
    isRecommendationsPending: Boolean = false,
    isRecommendationsLoadFailed: Boolean = false,
    onRecommendationsRetry: () -> Unit = ::noOpAction,
    comments: List<Comment> = emptyList(),
    commentTotalCount: Int = 0,
    isCommentsLoadingMore: Boolean = false,
    commentsHasMore: Boolean = true,
    commentSort: CommentSortType = CommentSortType.HOT,
    comment: CommentState = CommentState(),
    onCommentAction: ((CommentAction) -> Unit)? = null,
    review: ReviewState = ReviewState(),
    onReviewAction: (ReviewAction) -> Unit = ::ignoreReviewAction,
    commentTabCount: Int? = commentTotalCount,
    reviewTabCount: Int? = review.reviewCount,
    isDanmakuEnabled: Boolean = true,
    canSendDanmaku: Boolean = true,
    danmakuSendConfig: DanmakuSendConfig = DanmakuSendConfig(),
    onDanmakuSendConfigChange: (DanmakuSendConfig) -> Unit = ::ignoreSendConfig,
    danmakuDraft: DanmakuInputDraft = DanmakuInputDraft(),
    onDanmakuDraftChange: (String) -> Unit = ::ignoreText,
    onRequestOpenDanmakuInput: (() -> Unit) -> Unit = ::invokeOpenInput,
    onDanmakuSend: (String, DanmakuSendConfig) -> Unit = ::ignoreSend,
    danmakuInputPlaybackController: DanmakuInputPlaybackController,
    onBack: () -> Unit = ::noOpAction,
    onToggleDanmaku: () -> Unit = ::noOpAction,
    onSelectPlayer: (String) -> Unit = ::ignoreText,
    onLikeClick: () -> Unit = ::noOpAction,
    onFeedbackClick: () -> Unit = ::noOpAction,
    onFavoriteClick: () -> Unit = ::noOpAction,
    onEpisodeSelection: (EpisodeUiItem) -> Unit = {},
    onRecommendationClick: (FilmUiModel) -> Unit = {},
    onDownloadClick: () -> Unit = ::noOpAction,
    onShareClick: () -> Unit = ::noOpAction,
    onVipExchangeClick: () -> Unit = ::noOpAction,
    onTagClick: (String) -> Unit = ::ignoreText,
    onSetReportEpisodeModalLayerVisible: (Boolean) -> Unit = {},
    descriptionSheetPlacement: DescriptionSheetPlacement,
    staleDismissible: Boolean = false,
) {
    // The outer column holds the stacked main box and then the episode bottom sheet, all drawn
    // over the skin background from the modifier.
    Column(
        modifier = modifier.episodeContentSkinsBackground(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Used only by tab bar taps to animate the pager. It is tied to this composition, so a
        // scroll still running is cancelled when the content leaves.
        val scope = rememberCoroutineScope()
        // A state passed in by the caller takes priority. Otherwise one is remembered here, so
        // pager position, visible tabs and list states survive recomposition but are lost when
        // this composable leaves.
        val episodeContentState = contentState ?: rememberEpisodeContentState()
        val pagerState = episodeContentState.pagerState
        // Depends only on the comment-enabled flag. It is the key of the effect below, and keys
        // compare by equals, so a new but equal list does not restart the effect.
        val wantedTabs = visibleEpisodeTabs(comment.commentEnabled)
        // Keep the pager on the same tab when the set of visible tabs changes.
        LaunchedEffect(wantedTabs) {
            // Worked case: tabs go from [A, Comments, Reviews] with page 2 (Reviews) selected to
            // [A, Reviews]. The selected tab is Reviews, its new index is 1, and the pager scrolls
            // to 1. Had Comments been selected, indexOf gives -1 and the pager falls back to page
            // 0.
            val currentTabs = episodeContentState.visibleTabs.value
            if (currentTabs == wantedTabs) {
                // Equal lists leave nothing to restore. This also covers the first run when the
                // state already holds the wanted list.
                return@LaunchedEffect
            }
            // Must be read from the old list before it is overwritten. If the current page lies
            // past the old list, getOrNull gives null, indexOf(null) is -1, and the page becomes
            // 0.
            val selectedTab = currentTabs.getOrNull(pagerState.currentPage)
            // Writing the new list recomposes the pager with it before the scroll below runs.
            episodeContentState.visibleTabs.value = wantedTabs
            val restoredPage =
                wantedTabs.indexOf(selectedTab).takeIf { it >= 0 }
                    ?: 0
            // scrollToPage jumps without animation. It is skipped when the pager is already on the
            // restored page.
            if (pagerState.currentPage != restoredPage) {
                pagerState.scrollToPage(restoredPage)
            }
        }
        // The pager reads the list from the state, not from wantedTabs. For the composition in
        // which the tabs change, the old list is still used until the effect writes the new one.
        val tabs = episodeContentState.visibleTabs.value
        // Rebuilt only when the catalog, the code list or the name map changes by equals, not on
        // every recomposition.
        val playSourceButtons =
            remember(playCatalog, playerCodes, playerCodeToName) {
                buildPlaySourcePanelItems(playCatalog, playerCodes, playerCodeToName)
            }
        // Null while no comment detail is open. It drives the back handler, the modal-layer flag
        // and the detail overlay's visible argument.
        val commentDetail = comment.detailComment
        // The focus request count is passed on only while the comment input is visible; otherwise
        // 0 is used, so a hidden input gets no focus request.
        val inputFocusRequestCount =
            if (comment.isInputVisible) comment.inputFocusRequestCount else 0L
        // Kept as a MutableState object, not only as a delegate, so the dismiss and selection
        // helpers below can close the sheet by writing its value.
        val isEpisodeSheetOpen = remember { mutableStateOf(false) }
        var showEpisodeSheet by isEpisodeSheetOpen
        // Remembered for the life of this composition. Opens go through trySheetOpen and closes
        // through closeSheet, and the guard decides whether each call is let through.
        val sheetGuard = remember { EpisodeSheetOpenGuard() }
        // Set from the detail page through onDescriptionSheetVisible.
        var isDescriptionSheetVisible by remember { mutableStateOf(false) }
        // One boolean that is true while any overlay is up: the description sheet, danmaku input,
        // episode sheet, comment detail, comment input, comment menu, comment report, review
        // editor, review menu or review report. It is passed on with the caller's callback.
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

        // A not-found detail is one kind of detail error, so both flags are required. The early
        // return skips everything below, including the back handler and the episode sheet, while
        // the tab effect above stays active.
        if (isDetailError && isDetailNotFound) {
            // The button on this placeholder runs onBack.
            DetailNotFoundState(onBack, Modifier.fillMaxSize())
            return@Column
        }

        // Children of the box are drawn in declaration order: the tab column, comment detail,
        // report sheet, danmaku scrim and danmaku input. Later ones sit on top.
        Box(contentAlignment = Alignment.TopStart) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The tab bar is told which of the comment and review tabs exist, so it only
                // offers tabs the pager has.
                val canCreateComment = EpisodeTab.Comments in tabs
                val canCreateReview = EpisodeTab.Reviews in tabs
                // A tap on a tab animates the pager through scrollToTab. The danmaku button hands
                // onRequestOpenDanmakuInput a lambda that shows the input, so the caller decides
                // whether and when to run it; the default invokeOpenInput runs it at once.
                TabBar(
                    pagerState.currentPage,
                    isDanmakuEnabled,
                    canSendDanmaku,
                    { index -> scrollToTab(scope, pagerState, index) },
                    { onRequestOpenDanmakuInput { danmakuInputPlaybackController.showInput() } },
                    onToggleDanmaku,
                    Modifier.episodeTabBarAbovePager().episodeTraceMeasure("R39:TabBar.measure"),
                    commentTabCount = commentTabCount,
                    reviewTabCount = reviewTabCount,
                    hasCommentTab = canCreateComment,
                    hasReviewTab = canCreateReview,
                )
                // Read here as a state object. The effect below watches its value through
                // snapshotFlow.
                val navTransitioning = LocalNavigationTransitioning.current
                // Pages beyond the viewport are only precomposed once the navigation
                // transition is over, a frame has passed and a short delay elapsed.
                var commentsPrecomposeArmed by remember { mutableStateOf(false) }
                // Keyed on Unit, so it runs once each time this enters composition. Because the
                // armed flag is remembered, leaving and coming back resets it to false and the
                // whole wait repeats.
                LaunchedEffect(Unit) {
                    // Suspends until the transition flag is false; it returns immediately if no
                    // transition is running.
                    snapshotFlow { navTransitioning.value }.first { transitioning -> !transitioning }
                    // Waits for one frame to be drawn after the transition.
                    withFrameNanos { }
                    // Then waits a further 800 ms before allowing precomposition.
                    delay(800L)
                    commentsPrecomposeArmed = true
                }
                // The count of pages composed beyond the viewport comes from
                // commentsPrecomposeBeyondCount, given the armed flag, the current page and the
                // index of the comments tab (-1 when there is none).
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
                        // Any page index with no matching tab, including one past the list, falls
                        // through to the detail tab.
                        EpisodeTab.Comments ->
                            CommentsTab(
                                comments = comments,
                                isLoadingMore = isCommentsLoadingMore,
                                hasMore = commentsHasMore,
                                commentState = comment,
                                contentState = episodeContentState,
                                pagerState = pagerState,
                                page = page,
                                onCommentAction = onCommentAction,
                                sort = commentSort,
                            )

                        // The review list state lives in contentState, so the scroll position
                        // survives swiping away and back.
                        EpisodeTab.Reviews ->
                            ReviewsTab(
                                contentState = episodeContentState,
                                reviewState = review,
                                onReviewAction = onReviewAction,
                            )

                        else ->
                            ChaptersTab(
                                contentState = episodeContentState,
                                detail = detail,
                                episodes = episodes,
                                selectedEpisodeIndex = selectedEpisodeIndex,
                                like = like,
                                favorite = favorite,
                                isLocalOnlyVideo = isLocalOnlyVideo,
                                isDetailError = isDetailError,
                                detailErrorMessage = detailErrorMessage,
                                isDetailRefreshing = isDetailRefreshing,
                                onDetailRetry = onDetailRetry,
                                onDetailPullRefresh = onDetailPullRefresh,
                                onStaleBarRefresh = onStaleBarRefresh,
                                detailRemoteLoadError = detailRemoteLoadError,
                                isContentPreparing = isContentPreparing,
                                isDetailRemovedWithCache = isDetailRemovedWithCache,
                                isDetailStaleBarShown = isDetailStaleBarShown,
                                staleDismissible = staleDismissible,
                                isDetailLoading = isDetailLoading,
                                isDetailBodyLoading = isDetailFirstLoading || isDetailIdle,
                                isDetailAwaitingRemote = isDetailAwaitingRemote,
                                isEpisodeSectionLoading = isEpisodeSectionLoading,
                                playSourceButtons = playSourceButtons,
                                selectedPlayerCode = selectedPlayerCode,
                                recommendations = recommendations,
                                isRecommendationsPending = isRecommendationsPending,
                                isRecommendationsLoadFailed = isRecommendationsLoadFailed,
                                onRecommendationsRetry = onRecommendationsRetry,
                                onRecommendationClick = onRecommendationClick,
                                onSelectPlayer = onSelectPlayer,
                                onTagClick = onTagClick,
                                onLikeClick = onLikeClick,
                                onFeedbackClick = onFeedbackClick,
                                onFavoriteClick = onFavoriteClick,
                                onDownloadClick = onDownloadClick,
                                onShareClick = onShareClick,
                                onVipExchangeClick = onVipExchangeClick,
                                onEpisodeSelection = onEpisodeSelection,
                                descriptionSheetPlacement = descriptionSheetPlacement,
                                onShowEpisodeSheet = {
                                    sheetGuard.trySheetOpen(onShow = { showEpisodeSheet = true })
                                },
                                onDescriptionSheetVisible = { visible -> isDescriptionSheetVisible = visible },
                            )
                    }
                }
            }
            // Back closes the comment detail only while one is open. Otherwise this handler is
            // disabled and back goes to other handlers.
            val commentDetailBackEnabled =
                commentDetail != null
            // With no comment handler, closing the detail does nothing.
            val closeCommentDetail: () -> Unit = {
                onCommentAction?.invoke(CommentAction.CloseDetail)
            }
            // Toggling enabled registers or releases the handler without leaving composition.
            CommentDetailBackHandler(enabled = commentDetailBackEnabled, onBack = closeCommentDetail)
            // Always composed. With no open detail it gets EmptyDetailComment, false as its second
            // argument and a focus request count of 0. detailComment is read during composition,
            // so the callbacks below use the value from the latest composition.
            EpisodeScreenWidgets.CommentDetails(
                commentDetail ?: EmptyDetailComment,
                commentDetail != null,
                comment.replyTargetContext,
                closeCommentDetail,
                ::ignoreComment,
                ::ignoreComment,
                ::ignoreComment,
                ::ignoreCommentSelection,
                { target -> toggleLike(onCommentAction, target) },
                { target -> showReplyInput(onCommentAction, commentDetail, target) },
                ::ignoreComment,
                true,
                { content, parentId, rootId, replyToUserId, replyToUserName, replyToCommentId ->
                    postReply(onCommentAction, content, parentId, rootId, replyToUserId, replyToUserName, replyToCommentId)
                },
                { content -> onCommentAction?.invoke(CommentAction.PostComment(content)) },
                comment.replySortBy,
                { sortType -> onCommentAction?.invoke(CommentAction.ChangeReplySortBy(sortType)) },
                {
                    // Loading more replies needs an open root comment and asks for the next reply
                    // page; the reply sort in the state keeps the chosen order.
                    commentDetail?.let { root ->
                        onCommentAction?.invoke(CommentAction.LoadReplies(root.id, comment.replyPageIndex + 1))
                    }
                },
                comment.replyHasMore,
                comment.isLoadingReplies,
                comment.menuVisibleCommentId,
                { commentId -> onCommentAction?.invoke(CommentAction.ShowMenu(commentId)) },
                comment.isMenuOwnedByCurrentUser,
                comment.canReportMenuTarget,
                { menuItem -> onCommentMenuItemSelected(comment, onCommentAction, menuItem, commentDetail?.id) },
                { onCommentAction?.invoke(CommentAction.HideMenu) },
                { onCommentAction?.invoke(CommentAction.DismissInputFocus) },
                if (commentDetail == null) 0L else inputFocusRequestCount,
                comment.drafts,
                comment.postingDraftKeys,
                { key, text -> onCommentAction?.invoke(CommentAction.UpdateDraft(key, text)) },
            )
            // The sheet is composed only while a report target exists, and visible is always true.
            // It disappears when the state clears the target, after DismissReport is handled.
            comment.reportTargetComment?.let { reportComment ->
                VerticalPanelSheet(
                    visible = true,
                    onDismissRequest = { onCommentAction?.invoke(CommentAction.DismissReport) },
                    dragEnabled = true,
                    title = { ReportSheetTitle() },
                ) { hide ->
                    ReportSheet(
                        state = comment,
                        comment = reportComment,
                        onIntent = onCommentAction,
                        hide = hide,
                    )
                }
            }
            // A full-size clickable layer behind the input panel. A tap anywhere outside the panel
            // hides the danmaku input. It has no interaction source of its own and uses the
            // indication from LocalFocusRingOnlyIndication.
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
            // Anchored at the bottom centre of the box. It enters with a fade; it exits by sliding
            // down by its full height (it) while fading out.
            androidx.compose.animation.AnimatedVisibility(
                visible = danmakuInputPlaybackController.isInputVisible,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                // The bar's opened, closed and focused events go back to the playback controller
                // passed in here.
                DanmakuInputPanel(
                    draft = danmakuDraft,
                    onDraftChange = onDanmakuDraftChange,
                    onSend = onDanmakuSend,
                    onConfigChange = onDanmakuSendConfigChange,
                    danmakuConfig = danmakuSendConfig,
                    inputPlaybackController = danmakuInputPlaybackController,
                )
            }
        }
        // Closing goes through sheetGuard, matching the guarded open in the detail tab. Picking
        // an episode closes the sheet first and then reports it. The status text is null while
        // detail is null.
        EpisodeBottomSheet(
            showEpisodeSheet,
            episodes,
            selectedEpisodeIndex,
            detail?.episodeStatusText(episodes.latestEpisodeNum()),
            detail?.isFinished == true,
            { onEpisodeSheetDismiss(sheetGuard, isEpisodeSheetOpen) },
            { episode -> onEpisodeSheetItemSelected(onEpisodeSelection, isEpisodeSheetOpen, episode) },
        )
    }
}

/**
 * The BackHandler used here is marked ExperimentalComposeUiApi, so this wrapper opts in once and
 * its caller does not have to.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun CommentDetailBackHandler(enabled: Boolean, onBack: () -> Unit) {
    // A disabled handler does not take the back event.
    BackHandler(enabled = enabled, onBack = onBack)
}

/**
 * The open flag is cleared only from the guard's onHide callback, so whether and when the sheet
 * closes is up to the guard.
 */
private fun onEpisodeSheetDismiss(
    sheetGuard: EpisodeSheetOpenGuard,
    isSheetOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    sheetGuard.closeSheet(onHide = { isSheetOpen.value = false })
}

/**
 * Choosing an episode closes the sheet directly, without going through the guard.
 */
private fun onEpisodeSheetItemSelected(
    onEpisodeClick: (EpisodeUiItem) -> Unit,
    isSheetOpen: androidx.compose.runtime.MutableState<Boolean>,
    episode: EpisodeUiItem,
) {
    // The flag is cleared before the callback runs, so the next composition closes the sheet
    // whatever the callback does.
    isSheetOpen.value = false
    onEpisodeClick(episode)
}

/**
 * Fire and forget: each tap starts its own coroutine. A newer pager scroll cancels one still
 * running, so the last tap wins.
 */
private fun scrollToTab(
    scope: CoroutineScope,
    pagerState: PagerState,
    index: Int,
) {
    scope.launch {
        pagerState.animateScrollToPage(index)
    }
}

/**
 * Keeps the pull indicator of the detail tab for refreshes the user pulled: a refresh that starts
 * on its own (first load, background reload) does not open the indicator.
 */
@Stable
internal class DetailPullIndicatorGate {
    /**
     * Snapshot state, so composables that read shown() recompose when it flips.
     */
    private var pulled by mutableStateOf(false)

    /** A pull was answered; [started] tells whether it started a refresh. */
    fun onPull(started: Boolean) {
        // A pull that did not start a refresh leaves the flag as it is.
        if (started) pulled = true
    }

    /** The pulled refresh is over once refreshing turns false. */
    fun onRefreshingChanged(refreshing: Boolean) {
        // Only the end of a refresh matters; a true value leaves the flag alone.
        if (!refreshing) pulled = false
    }

    /**
     * Worked case: a pull that starts a refresh sets pulled, and shown(true) is true. When
     * refreshing turns false, pulled is cleared and shown is false. A background refresh with
     * pulled false gives shown(true) false, so no indicator appears.
     */
    fun shown(refreshing: Boolean): Boolean = pulled && refreshing
}

// The detail page: the load error, the deferred placeholder, or the pullable detail body.
@Composable
private fun ChaptersTab(
    contentState: EpisodeContentState,
    detail: VideoDetailUiModel?,
    episodes: List<EpisodeUiItem>,
    selectedEpisodeIndex: Int,
    like: LikeUiState,
    favorite: FavoriteUiState,
    isLocalOnlyVideo: Boolean,
    isDetailError: Boolean,
    detailErrorMessage: String?,
    isDetailRefreshing: Boolean,
    onDetailRetry: () -> Unit,
    onDetailPullRefresh: () -> Boolean,
    onStaleBarRefresh: () -> Unit,
    detailRemoteLoadError: String?,
    isContentPreparing: Boolean,
    isDetailRemovedWithCache: Boolean,
    isDetailStaleBarShown: Boolean,
    staleDismissible: Boolean,
    isDetailLoading: Boolean,
    isDetailBodyLoading: Boolean,
    isDetailAwaitingRemote: Boolean,
    isEpisodeSectionLoading: Boolean,
    playSourceButtons: List<com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPlaySourcePanelItem>,
    selectedPlayerCode: String?,
    recommendations: List<FilmUiModel>,
    isRecommendationsPending: Boolean,
    isRecommendationsLoadFailed: Boolean,
    onRecommendationsRetry: () -> Unit,
    onRecommendationClick: (FilmUiModel) -> Unit,
    onSelectPlayer: (String) -> Unit,
    onTagClick: (String) -> Unit,
    onLikeClick: () -> Unit,
    onFeedbackClick: () -> Unit,
    onFavoriteClick: () -> Unit,
    onDownloadClick: () -> Unit,
    onShareClick: () -> Unit,
    onVipExchangeClick: () -> Unit,
    onEpisodeSelection: (EpisodeUiItem) -> Unit,
    descriptionSheetPlacement: DescriptionSheetPlacement,
    onShowEpisodeSheet: () -> Unit,
    onDescriptionSheetVisible: (Boolean) -> Unit,
) {
    // Checked first, so an error hides both the deferred placeholder and the body.
    if (isDetailError) {
        // When the detail load has failed, the error state takes the whole page. The refreshing
        // flag drives its pull indicator, so a retry in flight shows as retrying rather than as a
        // second error.
        DetailLoadErrorState(
            message = detailErrorMessage,
            refreshing = isDetailRefreshing,
            onRetry = onDetailRetry,
            modifier = Modifier.fillMaxSize(),
        )
        return
    }
    // While the deferred local is true, only an empty full-size tagged box is drawn. The early
    // return also skips the remembered pull state and gate below, so they start fresh once the
    // page is no longer deferred.
    if (LocalEpisodeDetailPageDeferred.current.value) {
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .testTag("episode_detail_page_deferred"),
        )
        return
    }
    // Load-more is disabled, so this layout serves pull-to-refresh only.
    val pullState = rememberLoadLayoutState(isEnableLoadMore = false)
    // The gate is remembered so it keeps its state across recompositions. The indicator shown to
    // the layout comes from the gate rather than straight from the refreshing flag.
    val pullIndicatorGate = remember { DetailPullIndicatorGate() }
    // Keyed on the refreshing flag, so the gate sees each start and end of a refresh.
    LaunchedEffect(isDetailRefreshing) {
        // Sends the new refreshing value to the gate, where only a false value has any effect.
        pullIndicatorGate.onRefreshingChanged(isDetailRefreshing)
    }
    // The pull callback is called once per pull, and that same result goes to the indicator gate
    // and back to the layout, so the pull indicator and the pull decision always agree.
    VerticalPullTLoadLayout(
        isRefreshing = pullIndicatorGate.shown(isDetailRefreshing),
        onRefresh = {
            // 把本次拉动判定同步给指示器闸门
            val pulled = onDetailPullRefresh()
            pullIndicatorGate.onPull(pulled)
            pulled
        },
        modifier = Modifier.fillMaxSize(),
        loadLayoutState = pullState,
    ) {
        // The recommendation status flags, the retry callback and the first-arrival state reach
        // the recommendation section through composition locals, not through parameters of
        // VideoDetailPage.
        CompositionLocalProvider(
            LocalRecommendationsPending provides isRecommendationsPending,
            LocalRecommendationsLoadFailed provides isRecommendationsLoadFailed,
            LocalRecommendationsRetry provides onRecommendationsRetry,
            LocalRecommendationsFirstArrival provides contentState.recommendationsFirstArrival,
        ) {
            // The scroll state comes from contentState, so the detail scroll survives page
            // changes. The recommendations' top offset in px is written back into contentState
            // through onRecommendScroll.
            VideoDetailPage(
                model = detail,
                videoId = detail?.id,
                episodes = episodes,
                selectedIndex = selectedEpisodeIndex,
                likeState = like,
                favoriteState = favorite,
                isShareDisabled = isLocalOnlyVideo,
                recommendations = recommendations,
                playSourceItems = playSourceButtons,
                playerCode = selectedPlayerCode,
                onSelectPlayer = onSelectPlayer,
                onTagsItemClick = onTagClick,
                onLikeClick = onLikeClick,
                onFeedbackClick = onFeedbackClick,
                onFavoriteClick = onFavoriteClick,
                onDownloadClick = onDownloadClick,
                onShareClick = onShareClick,
                onEpisodeClick = onShowEpisodeSheet,
                onEpisodeItemClick = onEpisodeSelection,
                onRecommendItemClick = onRecommendationClick,
                onHeaderClick = onVipExchangeClick,
                onModalVisibilityChange = onDescriptionSheetVisible,
                descriptionSheetPlacement = descriptionSheetPlacement,
                scrollState = contentState.detailScrollState,
                error = detailRemoteLoadError,
                isContentPreparing = isContentPreparing,
                isTakenDown = isDetailRemovedWithCache,
                onRetry = onDetailRetry,
                onStaleDismiss = onStaleBarRefresh,
                showStaleBar = isDetailStaleBarShown,
                staleDismissible = staleDismissible,
                detailLoading = isDetailLoading,
                bodyLoading = isDetailBodyLoading,
                hideIntro = isDetailAwaitingRemote,
                isIntroEnabled = isEpisodeSectionLoading,
                onRecommendScroll = { topPx: Int -> contentState.recommendationsTopPx = topPx },
            )
        }
    }
}

// The comments page: the list with its bottom input, every event turned into a CommentAction.
@Composable
private fun CommentsTab(
    comments: List<Comment>,
    isLoadingMore: Boolean,
    hasMore: Boolean,
    commentState: CommentState,
    contentState: EpisodeContentState,
    pagerState: PagerState,
    page: Int,
    onCommentAction: ((CommentAction) -> Unit)?,
    sort: CommentSortType,
) {
    // Each list event becomes a CommentAction sent to onCommentAction; with a null handler every
    // one is dropped. Menu items pass a null root id, the list state lives in contentState, and
    // isCurrentPage is true only while the pager shows this page.
    EpisodeScreenWidgets.CommentsPage(
        list = comments,
        isLoading = commentState.isSortingComments,
        hasMore = hasMore,
        isRefreshing = commentState.isPullToRefresh,
        sortType = sort,
        replyContext = commentState.replyTargetContext,
        onItemCommentClick = { comment -> onCommentAction?.invoke(CommentAction.ShowDetail(comment)) },
        isLoadMoreEnabled = {
            onCommentAction?.invoke(CommentAction.Refresh)
            true
        },
        onCommentLongClick = { comment -> onCommentAction?.invoke(CommentAction.ShowMenu(comment.id)) },
        onRefresh = { onCommentAction?.invoke(CommentAction.LoadMore) },
        onSubmit = { content -> onCommentAction?.invoke(CommentAction.PostComment(content)) },
        onReplySubmit = { content, parentId, rootId, replyToUserId, replyToUserName, replyToCommentId ->
            postReply(onCommentAction, content, parentId, rootId, replyToUserId, replyToUserName, replyToCommentId)
        },
        onCommentIdClick = { commentId -> onCommentLikeToggle(onCommentAction, commentId) },
        onSortChange = { sortBy -> onCommentAction?.invoke(CommentAction.ChangeSortBy(sortBy)) },
        onAction = onCommentAction,
        onMenuItemClick = { menuItem -> onCommentMenuItemSelected(commentState, onCommentAction, menuItem, null) },
        onRetry = { onCommentAction?.invoke(CommentAction.Refresh) },
        listState = contentState.commentsListState,
        drafts = commentState.drafts,
        selectedCommentId = commentState.menuVisibleCommentId,
        isLoadingMore = isLoadingMore,
        isCurrentPage = pagerState.currentPage == page,
    )
}

// The reviews page.
@Composable
private fun ReviewsTab(
    contentState: EpisodeContentState,
    reviewState: ReviewState,
    onReviewAction: (ReviewAction) -> Unit,
) {
    // The review state, the action callback and the saved list state go straight into ReviewPage.
    ReviewPage(
        state = reviewState,
        onAction = onReviewAction,
        listState = contentState.reviewsListState,
    )
}

/**
 * The root id is null from the comment list and the open detail's id from the detail overlay, so a
 * reply chosen inside the detail is attached to that root.
 */
private fun onCommentMenuItemSelected(
    commentState: CommentState,
    onCommentAction: ((CommentAction) -> Unit)?,
    menuItem: CommentMenuItem,
    rootId: String?,
) {
    // With no menu target in the state, nothing is sent, not even HideMenu.
    val menuTargetComment = commentState.menuTargetComment
    if (menuTargetComment != null) {
        // The mapped action is sent first and HideMenu second, so the menu closes after its action
        // is handled.
        val action = mapMenuItemToCommentAction(menuItem, menuTargetComment, rootId)
        onCommentAction?.invoke(action)
        onCommentAction?.invoke(CommentAction.HideMenu)
    }
}

/**
 * Sends a like toggle for the given id, with no check that the id is blank.
 */
private fun onCommentLikeToggle(
    onCommentAction: ((CommentAction) -> Unit)?,
    commentId: String,
) {
    onCommentAction?.invoke(CommentAction.ToggleLike(commentId = commentId))
}

/**
 * Full-page error shown when the detail load fails. It is wrapped in a pull layout so a pull
 * retries as well as the button.
 */
@Composable
private fun DetailLoadErrorState(
    message: String?,
    refreshing: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val loadLayoutState = rememberLoadLayoutState(isEnableLoadMore = false)
    // Every pull calls onRetry and reports the refresh as started. Keyed on onRetry, so the same
    // lambda is kept until the callback changes.
    val onRefresh = remember(onRetry) {
        {
            onRetry()
            true
        }
    }
    VerticalPullTLoadLayout(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        loadLayoutState = loadLayoutState,
    ) {
        // When a route preview is provided, its title and score are shown above the error so the
        // page keeps some context; a missing score becomes an empty string, and the section is
        // disabled.
        val routePreview = LocalEpisodeRoutePreview.current
        // A single item filling the parent's size puts one screen-high block inside a scrollable
        // list.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item {
                Column(
                    modifier = Modifier.fillParentMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (routePreview != null) {
                        Box(
                            modifier = Modifier
                                .padding(
                                    start = MyukoTheme.paddings.huge,
                                    top = MyukoTheme.paddings.large,
                                    end = MyukoTheme.paddings.huge,
                                )
                                .testTag("detail_load_error_route_preview"),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            DetailInfoSection(
                                title = routePreview.title,
                                score = routePreview.score.orEmpty(),
                                onScoreClick = {},
                                enabled = false,
                            )
                        }
                    }
                    // weight(1f) gives the placeholder all the height left below the preview and
                    // centres it there.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        StatusPlaceholder(
                            state = StatusState.Error(
                                onRetry = onRetry,
                                message = message,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Empty-state placeholder with an icon, a title and one button. The button runs onRetry, which
 * EpisodeContent fills with its onBack.
 */
@Composable
private fun DetailNotFoundState(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        StatusPlaceholder(
            state = StatusState.Empty(
                icon = AppIcons.EmptyVideoHolder,
                title = "资源已下架",
                hint = EmptyHint.Button(
                    text = "返回",
                    onClick = onRetry,
                ),
            ),
        )
    }
}

@Composable
private fun ReportSheetTitle() {
    // Title of the comment report sheet, shown in the titleMedium style.
    SingleText(text = "举报评论", style = MyukoTheme.typography.titleMedium)
}

/**
 * Fills the report sheet with the report panel. Its hide parameter takes a callback to run once
 * the sheet has finished hiding.
 */
@Composable
private fun ColumnScope.ReportSheet(
    state: CommentState,
    comment: Comment,
    onIntent: ((CommentAction) -> Unit)?,
    hide: (onHidden: () -> Unit) -> Unit,
) {
    // When onIntent is null every panel callback, including submit, does nothing. Closing the
    // panel animates the sheet out first; the sheet then reports DismissReport.
    CommentReportPanel(
        reason = state.reportReason,
        reportDescription = state.reportDescription,
        targetCommentPreview = comment.comment,
        blockUser = state.reportBlockUser,
        showBlockUser = comment.canBlock,
        onReasonSelected = { reason -> onIntent?.invoke(CommentAction.UpdateReportReason(reason)) },
        onDescriptionChanged = { value -> onIntent?.invoke(CommentAction.UpdateReportDescription(value)) },
        onBlockUserChanged = { checked -> onIntent?.invoke(CommentAction.UpdateReportBlockUser(checked)) },
        onDismiss = { if (onIntent != null) hide(::noOpDismiss) },
        onSubmit = {
            val reason = state.reportReason ?: ReportReason.Other
            val description = state.reportDescription
            if (onIntent != null) {
                // The reason falls back to ReportReason.Other when none is selected. The
                // description and block flag come from the state of the latest composition.
                onIntent(
                    CommentAction.Report(
                        comment = comment,
                        reason = reason,
                        description = description,
                        blockUser = state.reportBlockUser
                    )
                )
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}

/**
 * Named defaults for the parameters of EpisodeContent and for unused detail callbacks; each of
 * these ignores its arguments.
 */
private fun ignoreReviewAction(action: ReviewAction) = Unit

private fun ignoreText(value: String) = Unit

private fun ignoreSendConfig(config: DanmakuSendConfig) = Unit

private fun ignoreComment(comment: Comment) = Unit

private fun ignoreCommentSelection(comment: Comment) = Unit

private fun ignoreSend(text: String, danmakuConfig: DanmakuSendConfig) = Unit

/**
 * Runs the open action at once, so by default the danmaku button opens the input without any extra
 * check.
 */
private fun invokeOpenInput(action: () -> Unit) {
    action()
}

private fun noOpAction() = Unit

private fun noOpDismiss() = Unit

/**
 * Sends a like toggle only when the comment has a non-blank id; a blank or empty id sends nothing.
 */
private fun toggleLike(
    onIntent: ((CommentAction) -> Unit)?,
    comment: Comment
) {
    val targetId = comment.id.takeIf { it.isNotBlank() }
    if (targetId != null) {
        onIntent?.invoke(CommentAction.ToggleLike(commentId = targetId))
    }
}

/**
 * The root is the open detail comment or, with none, the comment itself. Worked case: replying to
 * r2 inside the detail of r1 gives root r1 and parent r2; replying to r1 with no detail open gives
 * root r1 and parent r1.
 */
private fun showReplyInput(
    onIntent: ((CommentAction) -> Unit)?,
    rootComment: Comment?,
    comment: Comment
) {
    onIntent?.invoke(
        CommentAction.ShowInput(
            replyTarget = ReplyTargetContext(
                rootId = rootComment?.id ?: comment.id,
                parentId = comment.id,
                replyToUserId = comment.userId,
                replyToUserName = comment.name,
                replyToCommentId = comment.id,
            )
        )
    )
}

/**
 * Packs the six reply fields into one PostReply action, in the order they arrive.
 */
private fun postReply(
    onIntent: ((CommentAction) -> Unit)?,
    content: String,
    parentId: String,
    rootId: String,
    replyToUserId: String,
    replyToUserName: String,
    replyToCommentId: String
) {
    onIntent?.invoke(
        CommentAction.PostReply(
            content = content,
            parentId = parentId,
            rootId = rootId,
            replyToUserId = replyToUserId,
            replyToUserName = replyToUserName,
            replyToCommentId = replyToCommentId
        )
    )
}

/**
 * 渲染弹幕输入条。
 */
@Composable
private fun AnimatedVisibilityScope.DanmakuInputPanel(
    draft: DanmakuInputDraft,
    onDraftChange: (String) -> Unit,
    onSend: (String, DanmakuSendConfig) -> Unit,
    onConfigChange: (DanmakuSendConfig) -> Unit,
    danmakuConfig: DanmakuSendConfig,
    inputPlaybackController: DanmakuInputPlaybackController
) {
    // Text, reset version and sending flag all come from the draft, and edits go out through
    // onDraftChange. The bar therefore shows whatever the caller keeps in the draft.
    DanmakuInputBar(
        onSend = { content, config -> onSend(content, config) },
        config = danmakuConfig,
        onConfigChange = onConfigChange,
        value = draft.text,
        resetVersion = draft.resetVersion,
        isSending = draft.isSending,
        onValueChange = onDraftChange,
        onInputOpened = inputPlaybackController::onInputOpened,
        onInputClosed = inputPlaybackController::onInputClosed,
        onInputFocused = inputPlaybackController::onInputFocused
    )
}

/**
 * 统一把评论菜单语义映射到页面动作。
 */
fun mapMenuItemToCommentAction(
    menuItem: CommentMenuItem,
    targetComment: Comment,
    rootId: String?
): CommentAction {
    // The when has no else branch, so it must cover every CommentMenuItem, and each item maps to
    // exactly one action.
    return when (menuItem) {
        // With a null root id, the target's own id is used as the root, as for a top-level
        // comment.
        CommentMenuItem.REPLY -> CommentAction.ShowInput(
            replyTarget = ReplyTargetContext(
                rootId = rootId ?: targetComment.id,
                parentId = targetComment.id,
                replyToUserId = targetComment.userId,
                replyToUserName = targetComment.name,
                replyToCommentId = targetComment.id,
            )
        )
        // Only the comment text is passed for copying.
        CommentMenuItem.COPY -> CommentAction.CopyComment(comment = targetComment.comment)
        CommentMenuItem.REPORT -> {
            // A target that cannot be reported yields HideMenu instead of opening the report;
            // onCommentMenuItemSelected then sends HideMenu once more.
            if (targetComment.canReport) {
                CommentAction.ShowReport(comment = targetComment)
            } else {
                CommentAction.HideMenu
            }
        }
        // Only the id is sent; what happens to the request is left to the action's handler.
        CommentMenuItem.DELETE -> CommentAction.RequestDeleteComment(commentId = targetComment.id)
    }
}
