/*
 * Builds the slot composables of the episode review page, each reading a ReviewState and turning
 * user input into ReviewAction values sent through one onAction callback. Rating taps and sort
 * choices are forwarded as actions. The load-more slot either offers a retry or requests the next
 * page. The report sheet shows only while a review is marked for reporting, with every form edit
 * routed back as an action. The reward corner decides whether the card frame gets a badge.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.review.model.VideoReview
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPanelSheet
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.CommentReportPanel

@Composable
private fun ReviewOverviewSlot(state: ReviewState, onAction: (ReviewAction) -> Unit) {
    // The rating value from onRate is passed into OpenEditor, so the editor opens preset to that
    // rating.
    ReviewOverview(
        state = state,
        onRate = { onAction(ReviewAction.OpenEditor(it)) },
    )
}

@Composable
private fun ReviewSortSlot(
    state: ReviewState,
    onAction: (ReviewAction) -> Unit,
) {
    // The chosen sort becomes state.sortType, which is also a key of the load-more effect, so a
    // new sort restarts that effect.
    ReviewSortSelector(
        selected = state.sortType,
        onSelect = { onAction(ReviewAction.SelectSort(it)) },
    )
}

/** 评论列表项的 key：评论 id。 */
private fun reviewItemKey(index: Int, review: VideoReview): Any = review.id

/**
 * Review 分页追加位：
 * - 有错误（通常是追加分页失败）时展示错误提示 + 重试按钮
 * - 否则展示加载指示器，并在值变化时触发追加加载
 */
@Composable
private fun ReviewLoadMoreSlot(state: ReviewState, onAction: (ReviewAction) -> Unit) {
    val loadMoreErrorMessage = state.loadMoreErrorMessage
    if (loadMoreErrorMessage != null) {
        ReviewErrorState(
            message = loadMoreErrorMessage,
            onRetry = { onAction(ReviewAction.LoadMore) },
        )
    } else {
        // The effect restarts and sends LoadMore again whenever the page index, sort type or
        // loading flag changes while this slot is shown; recomposing with unchanged values sends
        // nothing.
        LaunchedEffect(state.pageIndex, state.sortType, state.isLoading) {
            onAction(ReviewAction.LoadMore)
        }
        ReviewLoadingState()
    }
}

private fun openReviewEditor(onAction: (ReviewAction) -> Unit) {
    // Unlike the overview slot, this sends OpenEditor without a rating.
    onAction(ReviewAction.OpenEditor())
}

@Composable
private fun ReviewReportSheet(state: ReviewState, onAction: (ReviewAction) -> Unit) {
    // With no review marked for reporting, nothing is composed, so the sheet's visibility follows
    // reportReview and visible can stay fixed at true.
    val review = state.reportReview ?: return
    VerticalPanelSheet(
        visible = true,
        onDismissRequest = { onAction(ReviewAction.DismissReport) },
        dismissible = true,
    ) { _ ->
        CommentReportPanel(
            selectedReason = state.reportReason,
            description = state.reportDescription,
            contentPreview = review.content,
            blockAfterReport = state.reportBlockUser,
            showBlockAfterReport = true,
            onReasonSelected = { onAction(ReviewAction.UpdateReportReason(it)) },
            onDescriptionChange = { onAction(ReviewAction.UpdateReportDescription(it)) },
            onBlockAfterReportChange = { onAction(ReviewAction.UpdateReportBlockUser(it)) },
            onCancel = { onAction(ReviewAction.DismissReport) },
            onSubmit = { onAction(ReviewAction.SubmitReport) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Review 评论外框的“折角”奖励徽章。
 */
@Composable
private fun ReviewRewardCorner(
    rewardTitle: String?,
    rewardSubtitle: String?,
    frame: @Composable ((@Composable () -> Unit)?, Dp) -> Unit,
) {
    // 没有奖励时只渲染外框，不带徽章内容与间距
    if (rewardTitle == null) {
        frame(null, 0.dp)
        return
    }

    // The text measurer, styles and padding are resolved here and passed, together with the
    // constraints scope, to ReviewRewardCornerContent so it can size the badge against the
    // available width.
    val measurer = rememberTextMeasurer()
    val titleStyle = reviewCardTitleStyle()
    val badgeTextStyle = reviewRewardBadgeStyle()
    val overlayPadding = MyukoTheme.paddings.large

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        ReviewRewardCornerContent(
            rewardTitle = rewardTitle,
            rewardSubtitle = rewardSubtitle,
            frame = frame,
            boxScope = this,
            measurer = measurer,
            titleStyle = titleStyle,
            badgeTextStyle = badgeTextStyle,
            overlayPadding = overlayPadding,
        )
    }
}
