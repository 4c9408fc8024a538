/*
 * Draws the card where viewers rate or revisit their own review of a video, and holds sample
 * review data for previews. MyReviewContent builds one full-width gradient row. Tapping the row,
 * the stars or the write link all report through the single onReviewEntryClick callback, which
 * gets the current rating, or null when no review exists. Whether a review exists also sets the
 * hint text and whether the write link is shown. The sample values fill a ReviewState with a
 * summary, the viewer's own review and one other review, so previews render without a data source.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.yy.myuko.business.skins.ui.SkinsAwareLoadingImage
import com.yy.myuko.business.skins.ui.SkinsLoadingType
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoColorScheme
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.top
import com.yy.myuko.core.ui.foundation.widgets.MyukoModalBottomSheet
import com.yy.myuko.shared.Res
import com.yy.myuko.shared.domain.membership.model.MembershipLevel
import com.yy.myuko.shared.domain.membership.model.isMember
import com.yy.myuko.shared.domain.review.model.ReviewRating
import com.yy.myuko.shared.domain.review.model.ReviewSortType
import com.yy.myuko.shared.domain.review.model.ReviewSummary
import com.yy.myuko.shared.domain.review.model.VideoReview
import com.yy.myuko.shared.domain.user.model.UserTitle
import com.yy.myuko.shared.domain.user.model.UserTitleSource
import com.yy.myuko.shared.domain.user.model.nonMemberTitlesForDisplay
import com.yy.myuko.shared.presentation.membership.component.MemberBadge
import com.yy.myuko.shared.presentation.membership.rememberMemberLevel
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Delete
import com.yy.myuko.shared.presentation.res.icon.Edit
import com.yy.myuko.shared.presentation.res.icon.Expand
import com.yy.myuko.shared.presentation.res.icon.Feedback
import com.yy.myuko.shared.presentation.res.icon.More
import com.yy.myuko.shared.presentation.res.icon.PlayLikeClicked
import com.yy.myuko.shared.presentation.res.icon.PlayLikeNormal
import com.yy.myuko.shared.presentation.res.icon.closeSmall
import com.yy.myuko.shared.presentation.res.icon.starFill
import com.yy.myuko.shared.presentation.res.icon.starLine
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.SortPillSelector
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.rememberSortSwapRevealState
import com.yy.myuko.shared.presentation.screen.episode.component.rememberDebouncedLoadingVisibility
import com.yy.myuko.shared.presentation.screen.episode.formatInteractionCount
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.CommentReportPanel
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.PanelCardItems
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.SettingsRow
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPanelSheet
import com.yy.myuko.shared.presentation.util.toRelativeDateText
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.InlineHelperText
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.SmallButton
import com.yy.myuko.shared.presentation.widget.UserAvatar
import com.yy.myuko.shared.presentation.widget.UserTitleBadges
import com.yy.myuko.shared.review_empty
import kotlin.math.round
import kotlinx.coroutines.flow.distinctUntilChanged
import org.jetbrains.compose.resources.painterResource
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.FlowRowScope
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.SortSwapRevealSlot
import com.yy.myuko.shared.presentation.membership.theme.rememberMemberColors
import com.yy.myuko.shared.domain.review.error.ReviewSubmitError


private val RatingIconSize = 16.dp

private val RatingIconSpacing = 4.dp

private val RewardCornerMinGap = 8.dp

private val WatchGateProgressHeight = 4.dp

/**
 * Centre alignment with Trim.None keeps the space above the first line and below the last, so
 * single-line text sits centred inside the fixed line-height boxes used below.
 */
private val ReviewCardLineHeightStyle = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)

private val ReviewCardSubtitleLineHeight = 16.sp

private val ReviewCardTitleLineHeight = 20.sp

private val WatchGateProgressLineHeight = 12.sp

/**
 * Pairs each sort type with its on-screen label, so Hot comes before Latest wherever these pairs
 * are iterated.
 */
private val ReviewSortOptions =
    listOf(
        ReviewSortType.Hot to "热门",
        ReviewSortType.Latest to "最新",
    )

/**
 * A null review means the viewer has not rated yet. onOpenUserPage is an optional composable slot
 * placed between the title and the hint, and null leaves nothing there.
 */
@Composable
private fun MyReviewContent(
    review: VideoReview?,
    onOpenUserPage: (@Composable () -> Unit)?,
    reviewHeaderGradientAlpha: Dp = 0.dp,
    onReviewEntryClick: (ReviewRating?) -> Unit,
) {
    // Read once, then used for both the gradient and the text colours below.
    val colors = MyukoTheme.colorScheme
    // Modifier order matters here. Clip comes before background so the gradient follows the
    // rounded shape, and clickable comes before padding so the padded area also takes taps. A null
    // interaction source with the focus-ring indication passes taps straight to the callback.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(MyukoTheme.shapes.smallMedium)
                .background(
                    Brush.horizontalGradient(
                        colors = reviewCardGradientColors(colors),
                    ),
                )
                .clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    enabled = true,
                ) { onReviewEntryClick(review?.rating) }
                .padding(
                    horizontal = MyukoTheme.paddings.large,
                    vertical = MyukoTheme.paddings.mediumLarge,
                ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
    ) {
        // Weight 1f gives the text column only the width left after the stars and the link, so
        // long titles are cut with an ellipsis instead of pushing the stars off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        ) {
            Text(
                text = review.myReviewTitle(),
                modifier = Modifier.fixedLineHeight(lineHeight = ReviewCardTitleLineHeight),
                style = reviewCardTitleStyle(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Runs the slot only when a caller supplied one.
            onOpenUserPage?.invoke()
            Text(
                text = if (review == null) "点击星星评分" else "点击星星可修改评分",
                modifier = Modifier.fixedLineHeight(lineHeight = ReviewCardSubtitleLineHeight),
                style = reviewCardSubtitleStyle(),
                color = colors.textAndIconColorAverage,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The stars reuse onReviewEntryClick as onRatingSelected, so choosing a star and tapping the
        // card take the same path. reviewHeaderGradientAlpha becomes top padding, and the default
        // 0.dp leaves the stars centred by the row's vertical alignment.
        RatingStars(
            rating = review?.rating,
            modifier = Modifier.padding(top = reviewHeaderGradientAlpha).testTag("review-my-rating-stars"),
            onRatingSelected = onReviewEntryClick,
        )
        // Inside this branch review is smart-cast to non-null, so review.rating needs no safe
        // call. The link's own clickable handles taps on it.
        if (review != null) {
            Text(
                text = "写影评",
                modifier =
                    Modifier
                        .fixedLineHeight(lineHeight = ReviewCardTitleLineHeight)
                        .clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            enabled = true,
                        ) { onReviewEntryClick(review.rating) },
                style = reviewCardTitleStyle(),
                color = colors.warningColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Own review with isOwn true and empty text: a rating with no written review.
 */
private val fakeOwnReview =
    VideoReview(
        id = "preview-own-review",
        videoId = "preview-video",
        authorId = "preview-current-user",
        authorName = "我",
        "",
        badgeText = null,
        rating = ReviewRating.Good,
        content = "",
        createdAtMillis = 1753004400000L,
        likeCount = 0,
        isLiked = false,
        isOwn = true,
    )

/**
 * Review from another user with a like count and one Custom title, filling the parts of the layout
 * that the own review leaves empty.
 */
private val fakeOtherReview =
    VideoReview(
        id = "preview-review",
        videoId = "preview-video",
        authorId = "preview-author",
        authorName = "很难不说点啥",
        "",
        badgeText = null,
        rating = ReviewRating.Good,
        content = "不错不错！很喜欢这部短剧，很好看，很值得推荐，一口气追到这",
        createdAtMillis = 1753004400000L,
        likeCount = 2390,
        isLiked = false,
        isOwn = false,
        titles = listOf(
            UserTitle(
                text = "追剧达人",
                styleId = "capsule-panda",
                source = com.yy.myuko.shared.domain.user.model.UserTitleSource.Custom,
            ),
        ),
    )

/**
 * copy keeps the rating, text and likes of fakeOtherReview and changes only identity fields. The
 * long name plus two titles, one Member and one Custom, exercise narrow-width layout.
 */
internal val fakeLongIdentityReview =
    fakeOtherReview.copy(
        id = "preview-long-identity-review",
        authorName = "这是一个非常长的影评用户名用于窄屏预览",
        badgeText = null,
        titles = listOf(
            UserTitle(
                text = "会员 V",
                styleId = "member-v-badge",
                source = UserTitleSource.Member,
            ),
            UserTitle(
                text = "本季度影评贡献者",
                styleId = "capsule-panda",
                source = UserTitleSource.Custom,
            ),
        ),
    )

/**
 * reviewCount repeats the summary count of 46, so the header and the list agree in previews.
 */
internal val fakeReviewState =
    ReviewState(
        videoId = "preview-video",
        summary =
            ReviewSummary(
                score = 9.8,
                ratingCount = 46,
                distribution =
                    mapOf(
                        ReviewRating.Excellent to 0.76f,
                        ReviewRating.Good to 0.54f,
                        ReviewRating.Fair to 0.28f,
                        ReviewRating.Average to 0.12f,
                        ReviewRating.Poor to 0.04f,
                    ),
            ),
        ownReview = fakeOwnReview,
        reviews = listOf(fakeOtherReview),
        reviewCount = 46,
    )

/*
 * Renders the review tab of an episode screen from a ReviewState and sends every user intent back
 * as a ReviewAction through onAction. The body is chosen in a fixed order: loading, then error,
 * then empty, then a lazy list made of an overview header, a sort row, the reviews and an optional
 * load-more footer. Debounced loading flags decide whether a refresh shows a full-screen spinner
 * or an overlay above existing reviews. The input bar sits under the body, and the editor, menu,
 * report and delete dialogs follow the column, all reading the same state.
 */


@Composable
internal fun ReviewPage(
    state: ReviewState,
    onAction: (ReviewAction) -> Unit,
    modifier: Modifier = Modifier,
    listState: LazyListState? = null,
) {
    // A caller-supplied list state lets the scroll position be owned outside this page; otherwise
    // one is remembered here.
    val materializedListState = listState ?: rememberLazyListState()
    val hasReviews = state.reviews.isNotEmpty()
    // Keyed on videoId, so PageVisible fires on first composition and again whenever the video
    // changes; a blank id sends nothing.
    LaunchedEffect(state.videoId) {
        if (state.videoId.isNotBlank()) onAction(ReviewAction.PageVisible)
    }
    // A silent reload counts only when the list is pending: isLoading true, isSilentReload true,
    // isListPending false gives false, so no spinner appears.
    val refreshing = (state.isLoading && !state.isSilentReload) || state.isListPending
    // The same refresh signal is split by whether reviews exist: full-screen when the list is
    // empty, overlay when it is not.
    val showFullScreenLoading = rememberDebouncedLoadingVisibility(refreshing && !hasReviews)
    val showReloadingOverlay = rememberDebouncedLoadingVisibility(refreshing && hasReviews)

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val loadError = state.loadErrorMessage
        when {
            // The raw condition also keeps this branch while the debounce has not yet shown the
            // spinner, so the error or empty body is not shown during that delay; the overview
            // then renders without a spinner.
            showFullScreenLoading || (refreshing && !hasReviews) -> {
                ReviewScrollableOverview(scope = this, state = state, onAction = onAction) {
                    if (showFullScreenLoading) {
                        ReviewLoadingState(fullPage = true)
                    }
                }
            }

            loadError != null -> {
                ReviewScrollableOverview(scope = this, state = state, onAction = onAction) {
                    ReviewErrorState(message = loadError, onRetry = { onAction(ReviewAction.Retry) })
                }
            }

            state.reviews.isEmpty() -> {
                ReviewScrollableOverview(scope = this, state = state, onAction = onAction) {
                    // Which of the two empty messages appears depends only on hasAnyRating.
                    ReviewEmptyState(message = if (state.hasAnyRating) "暂无影评" else "暂无评分")
                }
            }

            else -> {
                // weight(1f) gives the list all height left after the input bar, keeping the bar
                // at the bottom.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Built from the sort type and the first review's id, and handed only to the
                    // first item.
                    val sortRevealState = rememberSortSwapRevealState(
                        sortType = state.sortType,
                        firstItemId = state.reviews.firstOrNull()?.id,
                    )
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = materializedListState,
                    ) {
                        // Constant keys keep the header rows stable while review items change.
                        item(key = "review_overview", contentType = "review_overview") {
                            ReviewOverviewSlot(state = state, onAction = onAction)
                        }
                        item(key = "review_sort", contentType = "review_sort") {
                            ReviewSortSlot(state = state, onAction = onAction)
                        }
                        val reviews = state.reviews
                        // Reviews have no replies, so every item is keyed by its own id.
                        itemsIndexed(
                            items = reviews,
                            key = ::reviewItemKey,
                        ) { index, review ->
                            if (index == 0) {
                                ReviewFirstItem(
                                    review = review,
                                    sortSwapState = sortRevealState,
                                    onAction = onAction,
                                )
                            } else {
                                ReviewItem(
                                    review = review,
                                    onAction = onAction,
                                )
                            }
                        }
                        // The footer exists only while hasMore is true. It shows loading progress
                        // and triggers LoadMore.
                        if (state.hasMore) {
                            item {
                                ReviewLoadMoreSlot(state = state, onAction = onAction)
                            }
                        }
                    }

                    // Drawn after the LazyColumn in the same Box, so it appears centered above the
                    // list; the test tag lets tests find it.
                    if (showReloadingOverlay) {
                        ReviewLoadingState(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .testTag("review_reloading"),
                        )
                    }
                }
            }
        }

        // The gate is passed only while the review is locked; otherwise the bar receives null.
        val watchGate = state.watchGate.takeIf { state.isReviewLocked }
        ReviewInputBar(gate = watchGate, onClick = { openReviewEditor(onAction) })
    }

    // Composed outside the Column so they take no space in its vertical layout; each gets the full
    // state and onAction.
    ReviewEditorSheet(state = state, onAction = onAction)
    ReviewMenuSheet(state = state, onAction = onAction)
    ReviewReportSheet(state = state, onAction = onAction)
    ReviewDeleteConfirmDialog(state = state, onAction = onAction)
}

/**
 * The first card fades in with the sort-swap reveal, so a new sort's list does not flash in under
 * the old one.
 */
@Composable
private fun ReviewFirstItem(
    review: VideoReview,
    sortSwapState: State<Float>,
    onAction: (ReviewAction) -> Unit,
) {
    SortSwapRevealSlot(state = sortSwapState, slot = 0) {
        ReviewItem(review = review, onAction = onAction)
    }
}

/** One review card: a like tap toggles the like, the more icon opens the review's menu. */
@Composable
private fun ReviewItem(
    review: VideoReview,
    onAction: (ReviewAction) -> Unit,
) {
    ReviewCard(
        review = review,
        onLikeClick = { onAction(ReviewAction.ToggleLike(review.id)) },
        onMoreClick = { onAction(ReviewAction.ShowMenu(review.id)) },
    )
}

/*
 * Builds the slot composables of the episode review page, each reading a ReviewState and turning
 * user input into ReviewAction values sent through one onAction callback. Rating taps and sort
 * choices are forwarded as actions. The load-more slot either offers a retry or requests the next
 * page. The report sheet shows only while a review is marked for reporting, with every form edit
 * routed back as an action. The reward corner decides whether the card frame gets a badge.
 */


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
        type = state.sortType,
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
            reason = state.reportReason,
            reportDescription = state.reportDescription,
            targetCommentPreview = review.content,
            blockUser = state.reportBlockUser,
            showBlockUser = true,
            onReasonSelected = { onAction(ReviewAction.UpdateReportReason(it)) },
            onDescriptionChanged = { onAction(ReviewAction.UpdateReportDescription(it)) },
            onBlockUserChanged = { onAction(ReviewAction.UpdateReportBlockUser(it)) },
            onDismiss = { onAction(ReviewAction.DismissReport) },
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
            label = rewardSubtitle.orEmpty(),
            labelStyle = titleStyle,
            measurer = measurer,
            hint = rewardTitle,
            hintStyle = badgeTextStyle,
            placement = frame,
            gap = overlayPadding,
        )
    }
}

/*
 * Builds parts of the episode review screen in Compose: a pill selector for review sort order, a
 * helper that places a reward hint beside or under a label, and a scrolling overview with a
 * content slot. The hint helper measures the label and hint once per change of inputs. It checks
 * whether both fit on one row within the box's width, then tells the caller's placement lambda
 * either to show nothing inline along with a height to reserve, or hands it the hint to show
 * inline with no extra height. The overview column is at least as tall as its viewport, so a
 * weighted slot below the overview takes the leftover space.
 */


/**
 * Passes the current type and the callback straight to the shared pill selector, using
 * ReviewSortOptions as the choices.
 */
@Composable
private fun ReviewSortSelector(type: ReviewSortType, onSelect: (ReviewSortType) -> Unit) {
    SortPillSelector(
        options = ReviewSortOptions,
        value = type,
        onSelect = onSelect,
    )
}

// Places the reward hint beside the label when both fit in one row, otherwise below the label.
@Composable
private fun BoxWithConstraintsScope.ReviewRewardCornerContent(
    label: String,
    labelStyle: TextStyle,
    measurer: TextMeasurer,
    hint: String,
    hintStyle: TextStyle,
    placement: @Composable (((@Composable (() -> Unit)?, Dp) -> Unit)),
    gap: Dp,
) {
    // Keyed remember re-measures only when the text, style or measurer changes. maxLines = 1 gives
    // the single-line width used in the fit test.
    val labelSize =
        remember(label, labelStyle, measurer) {
            measurer.measure(text = label, style = labelStyle, maxLines = 1).size
        }
    val hintSize =
        remember(hint, hintStyle, measurer) {
            measurer.measure(text = hint, style = hintStyle, maxLines = 1).size
        }

    with(LocalDensity.current) {
        // Both outer gaps are counted. For example, a gap of 32px gives 64, and with a 200px label
        // and a 120px hint that makes 384px; this plus RewardCornerMinGap in pixels must not
        // exceed constraints.maxWidth.
        val hasSpaceForReservedHint =
            gap.toPx() * 2 + labelSize.width + RewardCornerMinGap.toPx() + hintSize.width <= constraints.maxWidth

        if (hasSpaceForReservedHint) {
            // Centers the hint against the label. A 40px label and a 30px hint give a 5px offset,
            // and a taller hint gives 0 instead of a negative shift. The integer division drops
            // odd pixels.
            val hintVerticalAlignmentOffset = ((labelSize.height - hintSize.height).coerceAtLeast(0) / 2).toDp()
            // Null means no inline hint; the Dp passed is the vertical extent the corner hint
            // covers, including its offset.
            placement(null, hintSize.height.toDp() + hintVerticalAlignmentOffset)

            // Drawn in the box's top-end corner, lowered by the same offset so it lines up with
            // the label row.
            Text(
                text = hint,
                color = MyukoTheme.colorScheme.warningColor,
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(
                            top = MyukoTheme.paddings.mediumLarge + hintVerticalAlignmentOffset,
                            end = gap,
                        ).testTag(ReviewRewardHintTag),
                maxLines = 1,
                style = hintStyle,
            )
        } else {
            // No room for one row, so the hint is given to placement as slot content with a 0.dp
            // reserve.
            placement(
                {
                    Text(
                        text = hint,
                        modifier = Modifier.testTag(ReviewRewardHintTag),
                        color = MyukoTheme.colorScheme.warningColor,
                        style = hintStyle,
                    )
                },
                0.dp,
            )
        }
    }
}

@Composable
private fun ReviewScrollableOverview(
    scope: ColumnScope,
    state: ReviewState,
    onAction: (ReviewAction) -> Unit,
    content: @Composable (() -> Unit),
) {
    // Weight is applied through the passed ColumnScope because this function is not a ColumnScope
    // extension.
    BoxWithConstraints(modifier = with(scope) { Modifier.weight(1f) }.fillMaxWidth()) {
        val scrollState = rememberScrollState()
        // The column's minimum height equals the visible height, so short content still fills the
        // viewport. Taller content scrolls.
        val minimumModalHeight = maxHeight

        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .heightIn(min = minimumModalHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ReviewOverview(
                state = state,
                onRate = { rating -> onAction(ReviewAction.OpenEditor(rating)) },
            )
            // Takes the height left under the overview and centers whatever content supplies.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth().testTag(ReviewStateSlotTag),
                contentAlignment = Alignment.Center,
            ) {
                content()
            }
        }
    }
}

/**
 * Test tag set on the hint in both branches, so tests find it whichever layout is chosen.
 */
private const val ReviewRewardHintTag = "review-reward-hint"

private const val ReviewStateSlotTag = "review-state-slot"

/*
 * Lays out a column with the review summary on top and a reward corner below it. The corner wraps
 * either a watch-gate card or the user's own review content, and the title is chosen to match
 * whichever one is shown. Both paths send taps back through onRate.
 */


// Review overview: the summary, the reward corner and the review or watch-gate content under them.
@Composable
private fun ReviewOverview(
    state: ReviewState,
    onRate: (ReviewRating?) -> Unit
) {
    val summary = state.summary
    val ownReview = state.ownReview
    // The watch gate only shows while the review is locked.
    val watchGate = state.watchGate?.takeIf { state.isReviewLocked }
    val rewardHint = state.visibleRewardHint?.text

    Column(
        modifier = Modifier.padding(
            start = MyukoTheme.paddings.huge,
            top = MyukoTheme.paddings.huge,
            end = MyukoTheme.paddings.huge,
            bottom = MyukoTheme.paddings.medium
        ),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
        horizontalAlignment = Alignment.Start
    ) {
        // The summary is marked offline only when it is not yet known and a load error message
        // exists; a known summary is never marked offline, even after an error.
        ReviewSummaryContent(
            summary = summary,
            hasLoadError = !state.isSummaryKnown && state.loadErrorMessage != null
        )

        // The title comes from the watch gate when there is one, and otherwise from the user's own
        // review.
        ReviewRewardCorner(
            rewardTitle = rewardHint,
            rewardSubtitle = watchGate?.let(::watchGateTitle) ?: ownReview.myReviewTitle(),
            frame = { modifiedContent, reservedWidth ->
                if (watchGate != null) {
                    // Tapping the gate calls onRate with null, so no rating is passed.
                    ReviewWatchGateCard(
                        gate = watchGate,
                        summaryContent = modifiedContent,
                        onClick = {
                            onRate(null)
                        }
                    )
                } else {
                    MyReviewContent(
                        review = ownReview,
                        onOpenUserPage = modifiedContent,
                        reviewHeaderGradientAlpha = if (reservedWidth > 0.dp) {
                            // Any width the corner reserves gets an extra extraSmall gap added. A
                            // zero reservation stays zero, so no gap appears when nothing is
                            // reserved.
                            reservedWidth + MyukoTheme.paddings.extraSmall
                        } else {
                            0.dp
                        },
                        onReviewEntryClick = onRate
                    )
                }
            }
        )
    }
}

/*
 * Renders the episode review area: a rating summary with score, stars, rating count and a
 * per-rating breakdown, plus a clickable watch-gate card showing watched against required minutes.
 * ReviewWatchGateCard takes the summary as an optional composable slot and places it between its
 * title and progress row, so a caller can pass ReviewSummaryContent there or omit it. Score text
 * is rounded by the toOneDecimalString helper at the end of the file, and counts go through
 * formatInteractionCount.
 */


@Composable
private fun ReviewSummaryContent(
    summary: ReviewSummary,
    hasLoadError: Boolean = false,
) {
    // A load error overrides any score and shows "--". Otherwise a missing score falls back to
    // "0.0", and a present one is rounded to one decimal, so 4.26 shows as "4.3".
    val scoreText = when {
        hasLoadError -> "--"
        else -> summary.score?.toOneDecimalString() ?: "0.0"
    }
    // Min intrinsic height sizes the row to its tallest child, which gives the VerticalDivider a
    // bounded height to fill between the two columns.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        ) {
            Text(
                text = scoreText,
                color = if (summary.score != null) {
                    MyukoTheme.colorScheme.warningColor
                } else {
                    MyukoTheme.colorScheme.textAndIconColorAverage
                },
                style = MyukoTheme.typography.headlineLarge,
            )
            RatingStars(
                stars = summary.starCount,
                iconSize = MyukoTheme.paddings.medium,
                iconSpacing = 0.dp,
            )
            // Uses the same precedence as the score: the error text first, then the empty text for
            // a zero count, then the formatted count with its suffix.
            Text(
                text = when {
                    hasLoadError -> "评分加载失败"
                    summary.ratingCount == 0 -> "暂无评分"
                    else -> "${formatInteractionCount(summary.ratingCount)}人已评分"
                },
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = MyukoTheme.typography.labelSmall,
            )
        }

        VerticalDivider(color = MyukoTheme.colorScheme.componentStroke)

        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        ) {
            // Rows run in reverse of the enum's declaration order. A rating missing from the
            // distribution map gets 0, and stored values are clamped into 0..1, so 1.3 becomes 1.0
            // and -0.2 becomes 0.
            ReviewRating.entries.asReversed().forEach { rating ->
                RatingDistributionRow(
                    rating = rating,
                    fraction = summary.distribution[rating]?.coerceIn(0f, 1f) ?: 0f,
                )
            }
        }
    }
}

@Composable
private fun ReviewWatchGateCard(
    gate: ReviewWatchGate,
    summaryContent: (@Composable () -> Unit)?,
    onClick: () -> Unit,
) {
    val watchGateShape = MyukoTheme.shapes.smallMedium
    val watchGateGradientBrush = Brush.horizontalGradient(colors = reviewCardGradientColors(MyukoTheme.colorScheme))
    // Clip comes before background so the gradient is painted inside the rounded shape. Clickable
    // comes before padding so the whole card, padding included, takes clicks. With a null
    // interaction source, only the focus-ring indication from the composition local is drawn.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(watchGateShape)
            .background(brush = watchGateGradientBrush)
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = onClick,
            )
            .testTag("review-watch-gate-card")
            .padding(
                horizontal = MyukoTheme.paddings.large,
                vertical = MyukoTheme.paddings.mediumLarge,
            ),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        SingleText(
            text = watchGateTitle(gate),
            modifier = Modifier.fixedLineHeight(ReviewCardTitleLineHeight),
            overflow = TextOverflow.Ellipsis,
            style = reviewCardTitleStyle(),
        )
        // When the slot is null, the title sits directly above the progress row.
        summaryContent?.invoke()
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        ) {
            WatchGateProgressBar(
                progress = gate.fraction,
                modifier = Modifier.weight(1f),
            )
            // Shows the raw minute values as watched/required plus a unit suffix. One line without
            // soft wrap keeps the text beside the weighted progress bar, ellipsized if space runs
            // out.
            Text(
                text = "${gate.watchedMinutes}/${gate.requiredMinutes}分钟",
                modifier = Modifier
                    .fixedLineHeight(WatchGateProgressLineHeight)
                    .testTag("review-watch-gate-progress-text"),
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = watchGateProgressTextStyle(),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
/*
 * Holds the small pieces that the episode review card builds on: text styles with fixed line
 * heights, a watch-gate progress bar, gradient colors, and the pure helpers that turn touch
 * positions and slider progress into star counts. The composable styles and the bar read
 * MyukoTheme, so they must be called inside a composition. The plain functions take all their
 * input as arguments and can be tested without any UI. Every card text style shares one
 * line-height style, so titles, subtitles and badges line up the same way.
 */


@Composable
private fun WatchGateProgressBar(
    progress: Float,
    modifier: Modifier = Modifier
) {
    // Clamping keeps both the drawn fill and the accessibility value in 0..1, so a progress of 1.3
    // shows as a full bar.
    val normalizedProgress = progress.coerceIn(0f, 1f)
    Box(
        modifier =
            modifier
                .height(WatchGateProgressHeight)
                .clip(MyukoTheme.shapes.full)
                .background(MyukoTheme.colorScheme.componentBorder)
                .semantics {
                    progressBarRangeInfo =
                        ProgressBarRangeInfo(
                            current = normalizedProgress,
                            range = 0f..1f
                        )
                }
                .testTag("review-watch-gate-progress"),
        contentAlignment = Alignment.TopStart
    ) {
        // When progress is zero, no fill box is drawn and only the bordered track shows.
        if (normalizedProgress > 0f) {
            Box(
                modifier =
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(normalizedProgress)
                        .clip(MyukoTheme.shapes.full)
                        .background(MyukoTheme.colorScheme.brandColor)
            )
        }
    }
}

/**
 * The sp value is converted to dp with the current density, so a container sized this way matches
 * the line height of text using the same value.
 */
@Composable
private fun Modifier.fixedLineHeight(lineHeight: TextUnit): Modifier =
    height(with(LocalDensity.current) { lineHeight.toDp() })

/**
 * Called on a null review, it returns a prompt to rate; otherwise the title includes the review's
 * score.
 */
private fun VideoReview?.myReviewTitle(): String =
    this?.let { review -> "我的评分：${review.rating.score}分" } ?: "发表评论一起参与打分吧"

internal fun ratingSliderDescription(starCount: Int): String =
    if (starCount <= 0) {
        "评分，未评分"
    } else {
        "评分，当前 $starCount 星"
    }

internal fun ratingStarIndexAt(
    offset: Float,
    starWidth: Float,
    starCount: Int
): Int {
    if (starCount <= 0 || starWidth <= 0f) return 0
    // The offset is divided by the star width and truncated, then clamped. For example, offset 130
    // with width 48 and 5 stars gives index 2.
    return (offset / starWidth).toInt().coerceIn(0, starCount - 1)
}

internal fun ratingStarsForProgress(
    progress: Float,
    starCount: Int
): Int = round(progress).toInt().coerceIn(1, starCount)

internal fun reviewCardGradientColors(colorScheme: MyukoColorScheme): List<Color> =
    listOf(
        colorScheme.brandColor.copy(alpha = 0.04f),
        colorScheme.textAndIconColorPrimary.copy(alpha = 0.04f)
    )

@Composable
private fun reviewCardSubtitleStyle(): TextStyle =
    MyukoTheme.typography.labelLarge.copy(
        lineHeight = ReviewCardSubtitleLineHeight,
        lineHeightStyle = ReviewCardLineHeightStyle
    )

@Composable
private fun reviewCardTitleStyle(): TextStyle =
    MyukoTheme.typography.bodyMedium.copy(
        lineHeight = ReviewCardTitleLineHeight,
        lineHeightStyle = ReviewCardLineHeightStyle
    )

@Composable
private fun reviewRewardBadgeStyle(): TextStyle =
    MyukoTheme.typography.labelMedium.copy(
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.22.sp,
        lineHeight = 14.sp,
        lineHeightStyle = ReviewCardLineHeightStyle
    )

private fun Double.toOneDecimalString(): String {
    // The value is scaled to tenths and rounded, then split into whole and tenth digits. For
    // example, 4.56 becomes 46, which prints as "4.6".
    val value = round(this * 10.0).toLong()
    return "${value / 10}.${kotlin.math.abs(value % 10)}"
}

@Composable
private fun watchGateProgressTextStyle(): TextStyle =
    MyukoTheme.typography.labelSmall.copy(
        lineHeight = WatchGateProgressLineHeight,
        lineHeightStyle = ReviewCardLineHeightStyle
    )

/**
 * Fills the gate's requiredMinutes into a fixed sentence about unlocking the rating.
 */
private fun watchGateTitle(gate: ReviewWatchGate): String = "观影 ${gate.requiredMinutes} 分钟即可解锁评分"

/*
 * Draws star ratings for episode reviews, either as a read-only display or as a tappable selector
 * that accessibility services can adjust, plus a private row pairing small stars with a
 * proportional bar and the rating's label. RatingStars clamps the star count, then adds tap and
 * slider semantics only when a selection callback is supplied. Both input paths turn a position or
 * progress value into a ReviewRating entry and pass it to that callback. The distribution row
 * reuses RatingStars with zero spacing, so it shares the same entry order and tinting.
 */


/**
 * The fraction is the filled share of the bar, so 0.25 fills a quarter of the track.
 */
@Composable
private fun RatingDistributionRow(
    rating: ReviewRating,
    fraction: Float,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RatingStars(
            rating = rating,
            iconSize = MyukoTheme.paddings.small,
            iconSpacing = 0.dp,
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
        )
        // The weight gives the bar whatever width the stars and label leave, and the full-shape
        // clip rounds the ends of both dividers.
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(MyukoTheme.shapes.full),
        ) {
            // Track with the filled share drawn on top of it
            HorizontalDivider(
                color = MyukoTheme.colorScheme.componentBorder,
                thickness = MyukoTheme.paddings.extraSmall / 2,
            )
            // Drawn after the track so it paints over it, and 0.4 covers 40% of the Box width.
            HorizontalDivider(
                modifier = Modifier.fillMaxWidth(fraction),
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                thickness = MyukoTheme.paddings.extraSmall / 2,
            )
        }
        Text(
            text = rating.label,
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.labelSmall,
        )
    }
}

/**
 * The stars value defaults from rating, so callers may pass either one; with neither it is 0 and
 * every icon is drawn outlined.
 */
@Composable
fun RatingStars(
    rating: ReviewRating? = null,
    stars: Int = rating?.stars ?: 0,
    modifier: Modifier = Modifier,
    iconSize: Dp = RatingIconSize,
    iconSpacing: Dp = RatingIconSpacing,
    color: Color? = null,
    onRatingSelected: ((ReviewRating) -> Unit)? = null,
) {
    // Clamping keeps the count within the icons drawn and the semantics range, so 7 with five
    // entries becomes 5 and -1 becomes 0.
    val safeStars = stars.coerceIn(0, ReviewRating.entries.size)
    val gestureModifier = when (onRatingSelected) {
        null -> Modifier
        else -> Modifier.pointerInput(onRatingSelected, iconSize, iconSpacing) {
            // Each star slot is one icon plus one spacing wide in pixels, and the helper maps the
            // tap's x offset onto an entry index.
            detectTapGestures { offset ->
                val starIndex = ratingStarIndexAt(
                    offset.x,
                    (iconSize + iconSpacing).toPx(),
                    ReviewRating.entries.size,
                )
                onRatingSelected(ReviewRating.entries[starIndex])
            }
        }
    }
    val sliderSemanticsModifier = when (onRatingSelected) {
        // Replacing the child semantics lets screen readers announce the count once instead of
        // visiting each icon.
        null -> Modifier.clearAndSetSemantics {
            contentDescription = "${safeStars}星"
        }

        else -> Modifier.clearAndSetSemantics {
            contentDescription = ratingSliderDescription(safeStars)
            // A range of 0 to the entry count with count minus one steps gives a stop at every
            // whole star, so five entries allow 0 to 5.
            progressBarRangeInfo = ProgressBarRangeInfo(
                current = safeStars.toFloat(),
                range = 0f..ReviewRating.entries.size.toFloat(),
                steps = ReviewRating.entries.size - 1,
            )
            // Stars are 1-based and entries 0-based, so 3 stars selects entries[2]; returning true
            // reports the action as handled.
            setProgress { targetProgress ->
                val targetStars = ratingStarsForProgress(
                    targetProgress,
                    ReviewRating.entries.size,
                )
                onRatingSelected(ReviewRating.entries[targetStars - 1])
                true
            }
        }
    }
    Row(
        modifier = modifier
            .then(sliderSemanticsModifier)
            .then(gestureModifier),
        horizontalArrangement = Arrangement.spacedBy(iconSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReviewRating.entries.forEach { itemRating ->
            val selected = itemRating.stars <= safeStars
            Icon(
                imageVector = if (selected) AppIcons.starFill else AppIcons.starLine,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = when {
                    // Filled stars use the caller's color or fall back to the theme warning color,
                    // and unfilled stars use the border color.
                    selected -> color ?: MyukoTheme.colorScheme.warningColor
                    else -> MyukoTheme.colorScheme.componentBorder
                },
            )
        }
    }
}

/*
 * Renders one video review as a card. The avatar sits on the left, and a weighted column on the
 * right stacks the header chips, relative date, star rating, collapsible body text and a like/more
 * action row. The card keeps only one piece of local state, whether the body is expanded. Liking
 * and the more menu are handed to the caller through callbacks, so the like icon changes only when
 * the caller supplies an updated review.
 */


/**
 * Stateless apart from body expansion: every displayed value comes from the review argument, and
 * taps are forwarded unchanged to onLikeClick and onMoreClick.
 */
@Composable
internal fun ReviewCard(
    review: VideoReview,
    onLikeClick: () -> Unit,
    onMoreClick: () -> Unit,
) {
    // Keyed on review.id so that a card slot reused for a different review starts collapsed. The
    // same review re-emitted with changed fields, such as a new like count, keeps its expansion.
    val contentExpanded = remember(review.id) { mutableStateOf(false) }
    val level = rememberMemberLevel(review.levelId)
    // True only when the review itself is flagged as a member review and the resolved level also
    // passes isMember. Either check failing turns the highlight off.
    val isMemberReviewHighlight = review.isMember && isMember(level)
    // Recomputed only when the titles value changes by equality, so ordinary recompositions reuse
    // the filtered result.
    val titles = remember(review.titles) { nonMemberTitlesForDisplay(review.titles) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = MyukoTheme.paddings.huge,
                vertical = MyukoTheme.paddings.large,
            ),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            verticalAlignment = Alignment.Top,
        ) {
            // Pads the avatar down from the top of the row by extraSmall while the text column
            // starts flush at the top.
            Box(
                modifier = Modifier.padding(top = MyukoTheme.paddings.extraSmall),
                contentAlignment = Alignment.TopStart,
            ) {
                UserAvatar(
                    avatarUrl = review.avatarUrl,
                    size = 32,
                )
            }
            // weight(1f) gives this column all the width left after the 32dp avatar and the large
            // spacing, which lets the text rows wrap instead of overflowing.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                horizontalAlignment = Alignment.Start,
            ) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                    verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    // Passes this FlowRowScope so the helper can emit its items directly as
                    // children of the flow row, where they wrap across lines.
                    flowRowContent(
                        review = review,
                        isMemberReviewHighlight = isMemberReviewHighlight,
                        level = level,
                        titles = titles,
                        scope = this,
                    )
                }
                // Not remembered, so the relative text is recomputed on every recomposition of the
                // card.
                val publishDateText = review.createdAtMillis.toRelativeDateText()
                Text(
                    text = publishDateText,
                    color = MyukoTheme.colorScheme.textAndIconColorAverage,
                    style = MyukoTheme.typography.labelLarge,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RatingStars(rating = review.rating)
                    // Combines score and label into one string: a score of 8 renders as 8分, then a
                    // middle dot, then the label.
                    Text(
                        text = "${review.rating.score}分·${review.rating.label}",
                        color = MyukoTheme.colorScheme.warningColor,
                        style = MyukoTheme.typography.bodySmall,
                    )
                }
                // Blank content emits no text at all, so there is no empty clickable area under
                // the rating.
                if (review.content.isNotBlank()) {
                    // Keyed on the state object, so the same click lambda is reused across
                    // recompositions until review.id changes and a new state is created.
                    val onContentClick = remember(contentExpanded) {
                        { toggleContentExpanded(contentExpanded) }
                    }
                    val contentExpandedValue = isContentExpanded(contentExpanded)
                    // Collapsed content is cut at 4 lines with an ellipsis. When expanded,
                    // Int.MAX_VALUE removes the limit.
                    Text(
                        text = review.content,
                        modifier = Modifier.clickable(
                            indication = LocalFocusRingOnlyIndication.current,
                            interactionSource = null,
                            onClick = onContentClick,
                        ),
                        style = MyukoTheme.typography.bodyMedium,
                        maxLines = if (contentExpandedValue) Int.MAX_VALUE else 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // review.isLiked drives the icon, accessibility text and tint together, so all
                    // three always agree.
                    val likeIcon =
                        if (review.isLiked) {
                            AppIcons.PlayLikeClicked
                        } else {
                            AppIcons.PlayLikeNormal
                        }
                    // The description names the action a tap will perform: a liked review offers
                    // 取消点赞, an unliked one offers 点赞.
                    val likeDescription = if (review.isLiked) "取消点赞" else "点赞"
                    val likeIconTint =
                        if (review.isLiked) {
                            MyukoTheme.colorScheme.warningColor
                        } else {
                            MyukoTheme.colorScheme.textAndIconColorAverage
                        }
                    // The clickable wraps both icon and count, so tapping the number also triggers
                    // onLikeClick.
                    Row(
                        modifier = Modifier.clickable(
                            indication = LocalFocusRingOnlyIndication.current,
                            interactionSource = null,
                            onClick = onLikeClick,
                        ),
                        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = likeIcon,
                            contentDescription = likeDescription,
                            modifier = Modifier.size(RatingIconSize),
                            tint = likeIconTint,
                        )
                        Text(
                            text = formatInteractionCount(review.likeCount),
                            color = MyukoTheme.colorScheme.textAndIconColorAverage,
                            style = MyukoTheme.typography.bodySmall,
                        )
                    }
                    // Absorbs all remaining width, which pushes the more icon to the end edge of
                    // the row.
                    Spacer(modifier = Modifier.weight(1f))
                    // size is applied before clickable, so the tappable area is exactly the 16dp
                    // icon.
                    Icon(
                        imageVector = AppIcons.More,
                        contentDescription = "更多",
                        modifier = Modifier
                            .size(RatingIconSize)
                            .clickable(
                                indication = LocalFocusRingOnlyIndication.current,
                                interactionSource = null,
                                onClick = onMoreClick,
                            ),
                        tint = MyukoTheme.colorScheme.textAndIconColorAverage,
                    )
                }
            }
        }
    }
}

/**
 * The header items of a review card, emitted into the card's flow row: the author's name (in the
 * member colour for a member review), the member badge and the non-member titles.
 */
@Composable
private fun flowRowContent(
    review: VideoReview,
    isMemberReviewHighlight: Boolean,
    level: MembershipLevel?,
    titles: List<UserTitle>,
    scope: FlowRowScope,
) = with(scope) {
    Text(
        text = review.authorName,
        style = MyukoTheme.typography.bodySmall,
        color = if (isMemberReviewHighlight && level != null) {
            level.rememberMemberColors().textButtonPrimary
        } else {
            MyukoTheme.colorScheme.textAndIconColorPrimary
        },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f, fill = false),
    )
    if (isMemberReviewHighlight && level != null) {
        MemberBadge(level = level)
    }
    UserTitleBadges(titles = titles)
}

private fun toggleContentExpanded(expanded: MutableState<Boolean>) {
    expanded.value = !expanded.value
}

private fun isContentExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

/*
 * Renders the pieces of the review page. A card shows the author name, an optional member badge,
 * title badges and selectable review text, plus an overflow menu that offers edit and delete for
 * the user's own review or report for anyone else's. A confirm dialog appears while a review is
 * pending deletion. A bottom-sheet editor keeps a text field and `state.draftContent` in step in
 * both directions. Nothing here changes `ReviewState` directly: every user choice leaves through a
 * callback or an `onAction(ReviewAction)` call, and the new values come back in through `state`.
 */


@Composable
private fun ReviewDeleteConfirmDialog(
    state: ReviewState,
    onAction: (ReviewAction) -> Unit,
) {
    // The dialog is shown exactly while `pendingDeleteReviewId` is non-null. Cancelling sends
    // `CancelDelete` and confirming sends `ConfirmDelete`, so closing it depends on the state
    // clearing that id.
    ConfirmDialog(
        state.pendingDeleteReviewId != null,
        "确定删除这条影评吗？你的评分会一起删除。",
        { onAction(ReviewAction.CancelDelete) },
        { onAction(ReviewAction.ConfirmDelete) },
        "删除",
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReviewEditorSheet(
    state: ReviewState,
    onAction: (ReviewAction) -> Unit,
) {
    // Returning early removes the sheet and all its remembered state when hidden, so reopening the
    // editor builds a fresh text field from the current draft.
    if (!state.isEditorVisible) return

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // `isEditorVisible` is always true past the early return, so this runs once each time the
    // sheet enters composition: it focuses the field, then asks for the keyboard if a controller
    // exists.
    LaunchedEffect(state.isEditorVisible) {
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    // The initial text is used only on first composition; later draft changes arrive through the
    // effect below.
    val textFieldState = rememberTextFieldState(state.draftContent)
    // `rememberUpdatedState` lets the long-lived collector compare against the latest draft
    // without restarting.
    val currentDraft by rememberUpdatedState(state.draftContent)

    // Pushes external draft changes into the text field.
    LaunchedEffect(state.draftContent) {
        // This equality check breaks the feedback loop. When the user types "ab",
        // `ChangeContent("ab")` comes back as a draft of "ab", which already matches the field, so
        // nothing is replaced.
        if (textFieldState.text.toString() != state.draftContent) {
            textFieldState.edit {
                // Replacing the range 0 to `length` overwrites the whole field with the new draft.
                replace(0, length, state.draftContent)
            }
        }
    }

    // Reports text field edits back as draft updates.
    LaunchedEffect(Unit) {
        // `snapshotFlow` emits whenever the field text changes, and `distinctUntilChanged` drops
        // repeats. Text equal to the current draft is skipped, so an external replace is not
        // echoed back as a `ChangeContent`.
        snapshotFlow { textFieldState.text.toString() }
            .distinctUntilChanged()
            .collect { text ->
                if (text != currentDraft) {
                    onAction(ReviewAction.ChangeContent(text))
                }
            }
    }

    // Swiping or tapping outside the sheet only sends `DismissEditor`; the sheet disappears once
    // the state reports that the editor is no longer visible.
    MyukoModalBottomSheet(
        onDismissRequest = { onAction(ReviewAction.DismissEditor) },
        sheetState = sheetState,
        sheetMaxWidth = Dp.Unspecified,
        shape = MyukoTheme.shapes.medium.top(),
        containerColor = MyukoTheme.colorScheme.bgColorPage,
        scrimColor = MyukoTheme.colorScheme.bgColorMask,
        dragHandle = null,
    ) {
        // The same `focusRequester` and `textFieldState` go to the content, so the focus request
        // and sync effects above act on the field rendered inside.
        ReviewEditorSheetContent(state, textFieldState, focusRequester, onAction)
    }
}

/*
 * Renders the review UI: a row of star icons that can show or set a rating, the body of the review
 * editor sheet, and an empty-state picture. RatingStars fills stars up to the selected score and
 * becomes interactive only when given onRate. The editor content never changes state itself: it
 * reads ReviewState and sends every user intent as a ReviewAction through onAction. The typed text
 * lives in a caller-supplied TextFieldState, so the counter reads it directly, while the state
 * flags isSubmitting, isEditorExpanded, isContentOverLimit and canSubmit drive enabling and
 * sizing. The caller's focusRequester is attached to the text field so the caller can move focus
 * into it.
 */


/**
 * Stateless editor body: it only reads state and textFieldState and emits ReviewAction values, so
 * every change happens in whatever handles onAction.
 */
@Composable
private fun ColumnScope.ReviewEditorSheetContent(
    state: ReviewState,
    textFieldState: TextFieldState,
    focusRequester: FocusRequester,
    onAction: (ReviewAction) -> Unit,
) {
    // imePadding and navigationBarsPadding keep the text field and the send row above the
    // on-screen keyboard and the navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(MyukoTheme.paddings.huge),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Taps on a star become ReviewAction.SelectRating carrying that star's rating; the
            // stars then redraw from state.draftRating.
            RatingStars(
                rating = state.draftRating,
                onRatingSelected = { onAction(ReviewAction.SelectRating(it)) },
            )
            // Shows the score and label once a draft rating exists, otherwise a prompt to tap a
            // star; the text colour follows the same null check.
            Text(
                modifier = Modifier.weight(1f),
                text = state.draftRating?.let { "${it.score}分·${it.label}" } ?: "轻触星星打分",
                color = if (state.draftRating == null) {
                    MyukoTheme.colorScheme.textAndIconColorAverage
                } else {
                    MyukoTheme.colorScheme.warningColor
                },
                style = MyukoTheme.typography.bodySmall,
            )
            // The close icon only dispatches ReviewAction.DismissEditor; closing the sheet is left
            // to the action handler.
            Icon(
                modifier = Modifier
                    .size(RatingIconSize)
                    .clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        enabled = true,
                        onClick = { onAction(ReviewAction.DismissEditor) },
                    ),
                imageVector = AppIcons.closeSmall,
                contentDescription = "关闭",
                tint = MyukoTheme.colorScheme.textAndIconColorPrimary,
            )
        }
        HorizontalDivider(color = MyukoTheme.colorScheme.componentStroke)
        // Editing is disabled while state.isSubmitting is true, so the text cannot change after
        // Submit has been sent. The line limits grow from 5 to 7 lines collapsed to 10 to 14 lines
        // expanded.
        BasicTextField(
            modifier = Modifier
                .padding(
                    start = MyukoTheme.paddings.huge,
                    top = MyukoTheme.paddings.medium,
                    end = MyukoTheme.paddings.huge,
                )
                .fillMaxWidth()
                .clip(MyukoTheme.shapes.smallMedium)
                .background(color = MyukoTheme.colorScheme.bgColorSecondaryContainer)
                .focusRequester(focusRequester)
                .padding(MyukoTheme.paddings.huge),
            state = textFieldState,
            enabled = !state.isSubmitting,
            textStyle = MyukoTheme.typography.bodyMedium.copy(
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            ),
            lineLimits = TextFieldLineLimits.MultiLine(
                minHeightInLines = if (state.isEditorExpanded) 10 else 5,
                maxHeightInLines = if (state.isEditorExpanded) 14 else 7,
            ),
            cursorBrush = SolidColor(MyukoTheme.colorScheme.brandColor),
            decorator = TextFieldDecorator { innerTextField -> innerTextField() },
        )
        // The over-limit helper appears only when the state reports it, independently of the local
        // character counter below.
        if (state.isContentOverLimit) {
            InlineHelperText(
                text = reviewContentOverLimitMessage(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = MyukoTheme.paddings.huge),
                true,
            )
        }
        // Bottom bar: expand toggle on the left, then a spacer, the character counter and the send
        // button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.large),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The whole icon-plus-label row is one click target that dispatches
            // ToggleEditorExpanded; the label and the icon description both switch on
            // isEditorExpanded.
            Row(
                modifier = Modifier
                    .clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        enabled = true,
                        onClick = { onAction(ReviewAction.ToggleEditorExpanded) },
                    ),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    modifier = Modifier.size(RatingIconSize),
                    imageVector = AppIcons.Expand,
                    contentDescription = if (state.isEditorExpanded) "收起" else "展开",
                    tint = MyukoTheme.colorScheme.textAndIconColorAverage,
                )
                Text(
                    text = if (state.isEditorExpanded) "收起" else "展开",
                    color = MyukoTheme.colorScheme.textAndIconColorAverage,
                    style = MyukoTheme.typography.bodySmall,
                )
            }
            // The weighted spacer takes all free width, which pushes the counter and the button to
            // the end of the row.
            Spacer(Modifier.weight(1f))
            // Counts characters straight from textFieldState, so it updates on every keystroke. At
            // 200 or more it switches to the error colour; for example, 200 characters shows
            // 200/200 already in red.
            Text(
                text = "${textFieldState.text.length}/200",
                color = if (textFieldState.text.length >= 200) {
                    MyukoTheme.colorScheme.errorColor
                } else {
                    MyukoTheme.colorScheme.textAndIconColorAverage
                },
                style = MyukoTheme.typography.labelLarge,
            )
            // Enablement comes only from state.canSubmit; while submitting, the label changes to
            // show that sending is in progress.
            SmallButton(
                text = if (state.isSubmitting) "发送中" else "发送",
                enabled = state.canSubmit,
                shape = MyukoTheme.shapes.full,
                onClick = { onAction(ReviewAction.Submit) },
            )
        }
    }
}

/** The helper line under the editor while the draft is longer than the submit use case accepts. */
private fun reviewContentOverLimitMessage(): String = ReviewSubmitError.ContentTooLong(maxLength = 200).toMessage()

/**
 * The fixed 120dp width with a 120:86 aspect ratio gives an image about 86dp tall.
 */
@Composable
private fun ReviewEmptyIllustration() {
    Image(
        modifier = Modifier
            .width(120.dp)
            .aspectRatio(120f / 86f),
        painter = painterResource(Res.drawable.review_empty),
        contentDescription = null,
    )
}

/*
 * Builds the private pieces of the episode review screen: an empty state with an illustration
 * above a message, an error state with a message and a retry button, and a rounded input bar. None
 * of them holds state. Each draws from its parameters and passes taps back through the callbacks
 * it is given, so the caller decides what a retry or a tap on the bar does. The input bar picks
 * its prompt by whether a watch gate is given.
 */


@Composable
private fun ReviewEmptyState(
    message: String,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth with centered alignment keeps the illustration and message centered across the
    // caller's width, and the test tag lets UI tests find this state.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("review-empty-state"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ReviewEmptyIllustration()
        Text(
            text = message,
            modifier = Modifier.padding(top = MyukoTheme.paddings.large),
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun ReviewErrorState(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // spacedBy with CenterVertically puts medium spacing between the message and the button, and
    // centers the pair when the column is taller than its content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(MyukoTheme.paddings.large),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = message,
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.bodyMedium,
        )
        // The button only calls onRetry, so any reloading is up to the caller.
        SmallButton(text = "重试", onClick = onRetry)
    }
}

@Composable
private fun ReviewInputBar(
    gate: ReviewWatchGate?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MyukoTheme.colorScheme.bgColorPage)
            .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // clip comes before background and clickable so the fill and the tap area follow the
        // rounded shape. Padding comes last so it insets the text without shrinking the tappable
        // area. The whole row is the tap target, so it acts as a button, not a text field.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MyukoTheme.shapes.full)
                .background(MyukoTheme.colorScheme.bgColorSecondaryContainer)
                .clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    onClick = onClick,
                )
                .padding(horizontal = MyukoTheme.paddings.large, vertical = MyukoTheme.paddings.small),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no gate it shows a general prompt to review. With a gate it inserts
            // gate.requiredMinutes, so 30 gives a prompt that reviews unlock after 30 minutes of
            // watching. weight(1f) pushes the counter to the right end.
            Text(
                text = if (gate == null) "发评论给这部剧打个分吧～" else "观影满 ${gate.requiredMinutes} 分钟后可发影评",
                modifier = Modifier.weight(1f),
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = MyukoTheme.typography.bodyMedium,
            )
            // This counter is constant text and does not follow any input.
            Text(
                text = "0/200",
                color = MyukoTheme.colorScheme.textAndIconColorDisabled,
                style = MyukoTheme.typography.labelLarge,
            )
        }
    }
}

@Composable
private fun ReviewLoadingState(
    modifier: Modifier = Modifier,
    fullPage: Boolean = false,
) {
    // The caller's modifier comes first, then full width and large theme padding, so the indicator
    // is centred in a padded row whether it fills the page or sits inline.
    Row(
        modifier = modifier.fillMaxWidth().padding(MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Full-page loading uses the skin-aware image, inline loading a plain spinner
        if (fullPage) {
            SkinsAwareLoadingImage(SkinsLoadingType.Page, 120.dp) {
                CircularProgressIndicator(color = MyukoTheme.colorScheme.brandColor)
            }
        } else {
            CircularProgressIndicator(color = MyukoTheme.colorScheme.brandColor)
        }
    }
}

@Composable
private fun ReviewMenuSheet(
    state: ReviewState,
    onAction: (ReviewAction) -> Unit,
) {
    // Draws nothing when no review is targeted, so the sheet's visibility is driven entirely by
    // state.menuReview.
    val review = state.menuReview ?: return
    // Dismissal only sends DismissMenu; the sheet disappears once the state clears menuReview and
    // this early return takes effect.
    VerticalPanelSheet(true, onDismissRequest = { onAction(ReviewAction.DismissMenu) }) {
        PanelCardItems(Modifier.padding(MyukoTheme.paddings.huge)) {
            // Ownership decides the options: your own review offers edit and delete, anyone else's
            // offers report.
            if (review.isOwn) {
                item {
                    SettingsRow(
                        icon = AppIcons.Edit,
                        title = "编辑",
                        onClick = { onAction(ReviewAction.Edit(review.id)) },
                    )
                }
                item {
                    // Delete is tinted with the theme's error color and only reports the review id
                    // through onAction.
                    SettingsRow(
                        icon = AppIcons.Delete,
                        title = "删除",
                        contentColor = MyukoTheme.colorScheme.errorColor,
                        onClick = { onAction(ReviewAction.Delete(review.id)) },
                    )
                }
            } else {
                // Report sends ShowReport with the review id, leaving what follows to the action
                // handler.
                item {
                    SettingsRow(
                        icon = AppIcons.Feedback,
                        title = "举报",
                        onClick = { onAction(ReviewAction.ShowReport(review.id)) },
                    )
                }
            }
        }
    }
}
