package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.yy.myuko.shared.domain.comment.repository.CommentSortType
import com.yy.myuko.shared.presentation.screen.episode.FavoriteUiState
import com.yy.myuko.shared.presentation.screen.episode.LikeUiState
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentAction
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentState
import com.yy.myuko.shared.presentation.screen.episode.comment.ReplyTargetContext
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentMenuItem
import com.yy.myuko.shared.presentation.screen.episode.component.EpisodeSheetOpenGuard
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment
import com.yy.myuko.shared.presentation.screen.episode.model.VideoDetailUiModel

/**
 * This holds no screen data of its own. Only the episode sheet guard, the pull indicator gate and
 * the recommendations expansion flag are remembered here. The comment overlays are siblings of the
 * pull layout, not children, so they are outside the pull gesture.
 */
@Composable
fun EpisodeContent(
    videoDetail: VideoDetailUiModel,
    availableSources: List<String>,
    currentEpisodeIndex: Int,
    likeState: LikeUiState,
    favoriteState: FavoriteUiState,
    resumeHandled: Boolean,
    variants: List<VideoVariant>,
    cachedEpisodeIds: List<String>,
    currentSource: String?,
    sourceDisplayNames: Map<String, String>,
    onSourceChange: (String) -> Unit,
    onVariantChange: (VideoVariant) -> Unit,
    onVariantRetry: () -> Unit,
    onLikeToggle: () -> Unit,
    onFavoriteToggle: () -> Unit,
    onCollapse: () -> Unit,
    onDownloadClick: () -> Unit,
    onTabSelected: (Int) -> Unit,
    onEpisodeClick: (Int) -> Unit,
    onDetailSheetOpen: () -> Unit,
    onDetailSheetClose: () -> Unit,
    onShare: () -> Unit,
    descriptionSheetPlacement: DescriptionSheetPlacement,
    requestKey: String,
    isLoadingVariants: Boolean,
    isDetailSheetOpen: Boolean,
    useRealPlayer: Boolean,
    isExpanded: Boolean,
    showVolumeIndicator: Boolean,
    isDownloadEnabled: Boolean,
    isShareEnabled: Boolean,
    isOfflineCacheEnabled: Boolean,
    recommendationsPending: Boolean,
    recommendationsLoadFailed: Boolean,
    onRecommendationsRetry: () -> Unit,
    contentState: EpisodeContentState,
    canPullDetail: () -> Boolean,
    commentState: CommentState? = null,
    onCommentAction: ((CommentAction) -> Unit)? = null,
) {
    // 选集面板状态
    val episodeSheetOpenGuard = remember { EpisodeSheetOpenGuard() }
    var isEpisodeSheetOpened by remember { mutableStateOf(false) }
    // This is written by VideoDetailPage through the expansion callback.
    var isRecommendationsExpanded by remember { mutableStateOf(false) }
    val pullIndicatorGate = remember { DetailPullIndicatorGate() }

    // canPullDetail is called once per check, and that same result goes to the indicator gate and
    // back to the layout, so the pull indicator and the pull decision always agree.
    VerticalPullTLoadLayout(
        canPull = {
            // 把本次拉动判定同步给指示器闸门
            val pulled = canPullDetail()
            pullIndicatorGate.onPull(pulled)
            pulled
        },
    ) {
        // Recommendation status and retry are supplied as composition locals, so nested widgets
        // read them without going through VideoDetailPage's parameters.
        CompositionLocalProvider(
            LocalRecommendationsPending provides recommendationsPending,
            LocalRecommendationsLoadFailed provides recommendationsLoadFailed,
            LocalRecommendationsRetry provides onRecommendationsRetry,
            LocalRecommendationsFirstArrival provides contentState.recommendationsFirstArrival,
        ) {
            // 线路有展示名称时用展示名称，否则回退为原值
            val currentSourceName = currentSource?.let { sourceDisplayNames[it] ?: it }
            // Both the display name and the raw source key are passed. The name is for showing,
            // and the key is for matching and switching.
            VideoDetailPage(
                videoDetail,
                currentSourceName,
                availableSources,
                currentEpisodeIndex,
                likeState,
                favoriteState,
                resumeHandled,
                variants,
                cachedEpisodeIds,
                currentSource,
                onSourceChange,
                onVariantChange,
                onVariantRetry,
                onLikeToggle,
                onFavoriteToggle,
                onCollapse,
                onDownloadClick,
                {
                    // The guard records the open before the local flag changes.
                    episodeSheetOpenGuard.opened()
                    isEpisodeSheetOpened = true
                },
                onTabSelected,
                onEpisodeClick,
                onDetailSheetOpen,
                { expanded: Boolean -> isRecommendationsExpanded = expanded },
                descriptionSheetPlacement,
                contentState.detailScrollState,
                requestKey,
                isLoadingVariants,
                isDetailSheetOpen,
                onDetailSheetClose,
                onShare,
                useRealPlayer,
                isExpanded,
                showVolumeIndicator,
                isDownloadEnabled,
                isShareEnabled,
                isOfflineCacheEnabled,
                { topPx: Int? -> contentState.recommendationsTopPx = topPx },
            )
        }
    }

    // The comment UI is composed only when commentState is non-null. With a null onCommentAction,
    // every callback below does nothing.
    commentState?.let { currentState ->
        // 评论区
        CommentSection(
            commentState = currentState,
            onCommentClick = { comment: Comment ->
                onCommentAction?.invoke(CommentAction.ShowDetail(comment))
            },
            onRefresh = {
                onCommentAction?.invoke(CommentAction.Refresh)
                true
            },
            onReplyClick = { comment: Comment ->
                // 详情页已打开时进入该评论详情，否则直接打开回复输入框
                if (currentState.detailComment != null) {
                    // When a detail is already open, tapping reply moves the detail to this
                    // comment instead of opening input.
                    onCommentAction?.invoke(CommentAction.ShowDetail(comment))
                } else {
                    // A reply from the list targets the tapped comment itself, so its id fills
                    // every id slot and isRootReply is true.
                    onCommentAction?.invoke(
                        CommentAction.ShowInput(
                            ReplyTargetContext(
                                comment.id,
                                comment.id,
                                comment.userId,
                                comment.name,
                                comment.id,
                                isRootReply = true,
                            ),
                        ),
                    )
                }
            },
            onLoadMore = { onCommentAction?.invoke(CommentAction.LoadMore) },
            onPostComment = { content: String ->
                onCommentAction?.invoke(CommentAction.PostComment(content))
            },
            onPostReply = { content: String, parentId: String, rootId: String, replyToUserId: String,
                            replyToUserName: String, replyToCommentId: String ->
                onCommentAction?.invoke(
                    CommentAction.PostReply(content, parentId, rootId, replyToUserId, replyToUserName, replyToCommentId),
                )
            },
            onSortChange = { sortBy: CommentSortType ->
                onCommentAction?.invoke(CommentAction.ChangeSortBy(sortBy))
            },
            onShowMenu = { commentId: String ->
                onCommentAction?.invoke(CommentAction.ShowMenu(commentId))
            },
            onMenuItemClick = { menuItem: CommentMenuItem ->
                val menuTargetComment = currentState.menuTargetComment
                if (menuTargetComment != null) {
                    // The mapped action is sent before HideMenu. When no comment is targeted,
                    // nothing is sent and the menu is not hidden either.
                    val action = mapMenuItemToCommentAction(menuItem, menuTargetComment, null)
                    onCommentAction?.invoke(action)
                    onCommentAction?.invoke(CommentAction.HideMenu)
                }
            },
            onDismissMenu = { onCommentAction?.invoke(CommentAction.HideMenu) },
        )

        // 评论详情
        val detailComment = currentState.detailComment
        // The detail sheet is composed whenever commentState is present. detailComment is read
        // during composition, so the callbacks below use the value from the latest composition.
        // With no detail open, LoadReplies is sent with an empty id.
        CommentDetailSheet(
            commentState = currentState,
            onClose = { onCommentAction?.invoke(CommentAction.CloseDetail) },
            onPostComment = { content: String ->
                onCommentAction?.invoke(CommentAction.PostComment(content))
            },
            onSortChange = { sortBy: CommentSortType ->
                onCommentAction?.invoke(CommentAction.ChangeReplySortBy(sortBy))
            },
            onLoadMoreReplies = {
                onCommentAction?.invoke(
                    CommentAction.LoadReplies(detailComment?.id ?: "", currentState.replyPageIndex + 1),
                )
            },
            onShowMenu = { commentId: String ->
                onCommentAction?.invoke(CommentAction.ShowMenu(commentId))
            },
            onMenuItemClick = { menuItem: CommentMenuItem ->
                val menuTargetComment = currentState.menuTargetComment
                if (menuTargetComment != null) {
                    // This is the list's menu handling, but it passes the open detail comment's id
                    // where the list passes null.
                    val action = mapMenuItemToCommentAction(menuItem, menuTargetComment, detailComment?.id)
                    onCommentAction?.invoke(action)
                    onCommentAction?.invoke(CommentAction.HideMenu)
                }
            },
            onDismissMenu = { onCommentAction?.invoke(CommentAction.HideMenu) },
            onDismissInputFocus = { onCommentAction?.invoke(CommentAction.DismissInputFocus) },
            onDraftChange = { draftKey: String, text: String ->
                onCommentAction?.invoke(CommentAction.UpdateDraft(draftKey, text))
            },
        )

        // 举报对话框
        if (currentState.showReportDialog && (currentState.reportTargetComment != null || currentState.reportTargetPostId != null)) {
            // The dialog shows only when its flag is set and there is a target, either a comment
            // or a post id.
            com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentReportDialogContent(
                isLoading = currentState.isLoadingReport,
                message = currentState.reportSuccessMessage,
                onDismiss = { onCommentAction?.invoke(CommentAction.DismissReport) },
            )
        }
    }
}
