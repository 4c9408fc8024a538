/*
 * Renders the user's feedback history as a full screen. It reads state from a screen-scoped view
 * model, sends foreground, retry and load-more actions back to it, and shows each message side
 * effect as a toast. The content picks one of four bodies: loading, error, empty or the list. The
 * list groups records by local calendar day, newest first. Each card shows the feedback type, a
 * reply-status badge, the user's text, the submit time and a link row whose wording depends on
 * unread replies.
 */
package com.yy.myuko.shared.presentation.screen.feedback.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.effect.LazyListPaginationEffect
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.lazy.distinctItems
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.domain.feedback.model.FeedbackRecord
import com.yy.myuko.shared.domain.feedback.model.FeedbackStatus
import com.yy.myuko.shared.presentation.common.OnAppForeground
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.ArrowRightSmall
import com.yy.myuko.shared.presentation.res.icon.EmptyItem
import com.yy.myuko.shared.presentation.util.toRelativeDateText
import com.yy.myuko.shared.presentation.widget.EmptyPlaceholder
import com.yy.myuko.shared.presentation.widget.LoadingIndicatorRow
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.PageLoadingIndicator
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState
import com.yy.myuko.shared.presentation.widget.formatDateGroup
import com.yy.myuko.shared.presentation.widget.rememberPageLoadingShown
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Builds three fixed records whose timestamps are offsets from one clock reading taken on first
 * access. Because the value is lazy, the ages it reports stay frozen at that first reading for the
 * life of the process. The first two share the Processing status and the third is Pending with a
 * null timestamp argument.
 */
internal val sampleFeedbackRecords: List<FeedbackRecord> by lazy {
    val now = Clock.System.now().toEpochMilliseconds()
    val status = FeedbackStatus.Processing
    listOf(
        FeedbackRecord("900001", 1, "求片需求", "希望能上架《流浪地球2》，身边很多朋友都想看，什么时候能有片源？", status, true, 2, now - 2.minutes.inWholeMilliseconds, now - 3.minutes.inWholeMilliseconds),
        FeedbackRecord("900002", 4, "Bug反馈", "每次点开《寻梦环游记》都加载不了，片源是不是有问题", status, false, 1, now - 7.days.inWholeMilliseconds, now - 8.days.inWholeMilliseconds),
        FeedbackRecord("900003", 2, "功能建议", "什么时候能有片单收藏啊", FeedbackStatus.Pending, false, 0, null, now - 30.days.inWholeMilliseconds),
    )
}

@Composable
fun FeedbackListScreen(
    onBack: () -> Unit,
    toDetail: (String) -> Unit,
) {
    // The initializer lambda runs only when no FeedbackListViewModel exists yet for the current
    // owner, so recompositions reuse the same instance and its state.
    val viewModel: FeedbackListViewModel = viewModel { FeedbackListViewModel() }
    val state by viewModel.stateCollectAsStateWithLifecycle()

    // Each call of this block dispatches Foreground, which lets the view model refresh when the
    // app comes back.
    OnAppForeground {
        viewModel.dispatchAction(FeedbackListAction.Foreground)
    }

    val toaster = LocalToaster.current
    // The effect is keyed on the view model, so collection starts once and restarts only if the
    // instance changes. Each ShowMessage is shown through the toaster taken from the composition.
    LaunchedEffect(viewModel) {
        viewModel.sideEffects.collect { effect ->
            when (effect) {
                is FeedbackListEffect.ShowMessage -> toaster.show(effect.message)
            }
        }
    }

    // Everything below is stateless and takes state plus callbacks, so any FeedbackListUiState can
    // drive it without a view model.
    FeedbackListScreenContent(
        state = state,
        onDispatch = viewModel::dispatchAction,
        onBack = onBack,
        toDetail = toDetail,
    )
}

@Composable
internal fun FeedbackListScreenContent(
    state: FeedbackListUiState,
    onDispatch: (FeedbackListAction) -> Unit,
    onBack: () -> Unit,
    toDetail: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().background(MyukoTheme.colorScheme.bgColorSecondaryPage),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(title = "帮助反馈", onBack = onBack)

        // Only a load with no items yet asks for the full-page indicator. A reload while items
        // exist keeps the list on screen.
        val showLoading = rememberPageLoadingShown(state.isLoading && state.items.isEmpty())
        // The branch order is a rule: loading, then error, then empty, then list. An error that
        // arrives while items exist falls through to the list, so stale items stay visible instead
        // of the error page.
        when {
            showLoading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    PageLoadingIndicator()
                }
            }
            // The null check also smart-casts errorMessage so it can be passed as a non-null
            // message.
            state.errorMessage != null && state.items.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    StatusPlaceholder(
                        state = StatusState.Error(
                            onRetry = { onDispatch(FeedbackListAction.Retry) },
                            message = state.errorMessage,
                        ),
                    )
                }
            }
            state.items.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    EmptyPlaceholder(icon = AppIcons.EmptyItem, text = "还没有任何反馈记录")
                }
            }
            else -> {
                FeedbackList(
                    state = state,
                    onLoadMore = { onDispatch(FeedbackListAction.LoadMore) },
                    toDetail = toDetail,
                )
            }
        }
    }
}

@Composable
private fun FeedbackList(
    state: FeedbackListUiState,
    onLoadMore: () -> Unit,
    toDetail: (String) -> Unit,
) {
    val lazyListState = rememberLazyListState()

    // Watches the list's scroll state with 3 as its numeric argument. The load-more callback it
    // triggers becomes a LoadMore action.
    com.yy.myuko.core.ui.foundation.effect.LazyListPaginationEffect(
        lazyListState,
        3,
        onLoadMore = onLoadMore,
    )

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = lazyListState,
        contentPadding = PaddingValues(MyukoTheme.paddings.huge),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
    ) {
        // Grouping is recomputed whenever this content lambda runs. Each header key uses the
        // group's first record id, which stays unique while record ids are unique, because every
        // record lands in exactly one group.
        state.items.toFeedbackGroups().forEach { group ->
            item(key = "header_${group.items.first().id}") {
                SingleText(
                    text = group.label,
                    modifier = Modifier.fillMaxWidth(),
                    color = MyukoTheme.colorScheme.textAndIconColorAverage,
                    textAlign = TextAlign.Center,
                    style = MyukoTheme.typography.labelLarge,
                )
            }
            // Record rows are keyed by id, so a card keeps its item state when rows above it are
            // added or removed.
            distinctItems(
                items = group.items,
                key = { it.id },
            ) { record ->
                FeedbackCard(record = record, onClick = { toDetail(record.id) })
            }
        }

        // The load-more row sits after every group, so it always appears at the bottom of the
        // list.
        if (state.isLoadingMore) {
            item(key = "loading_more") {
                LoadingIndicatorRow()
            }
        }
    }
}

@Composable
private fun FeedbackCard(
    record: FeedbackRecord,
    onClick: () -> Unit,
) {
    // Background is applied before clickable, and clickable before padding, so the whole rounded
    // card, padding included, reacts to taps. The indication shows only a focus ring, not a press
    // ripple.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(MyukoTheme.colorScheme.bgColorContainer, shape = MyukoTheme.shapes.mediumSmall)
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                enabled = true,
                onClick = onClick,
            )
            .padding(MyukoTheme.paddings.large),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight with fill set to false lets a long type name shrink and ellipsize so the
            // badge keeps its space. A short name does not stretch.
            SingleText(
                text = record.typeName,
                modifier = Modifier.weight(1f, fill = false),
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                style = MyukoTheme.typography.titleMedium,
            )
            FeedbackReplyStatusBadge(record)
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                SingleText(
                    text = "我：",
                    color = MyukoTheme.colorScheme.textAndIconColorAverage,
                    style = MyukoTheme.typography.bodyMedium,
                )
                SingleText(
                    text = record.content,
                    overflow = TextOverflow.Ellipsis,
                    style = MyukoTheme.typography.bodyMedium,
                )
            }
            // Formats createdAt through toSubmitDateTimeText, which prepends the year only for
            // records from another year.
            SingleText(
                text = "提交于 ${record.createdAt.toSubmitDateTimeText()}",
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = MyukoTheme.typography.labelLarge,
            )
        }

        HorizontalDivider(color = MyukoTheme.colorScheme.componentStroke)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Unread replies get brand-colored "view reply" text plus a small error-colored dot.
            // Otherwise a neutral "view details" label is shown.
            if (record.hasUnreadReply) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SingleText(
                        text = "查看回复",
                        color = MyukoTheme.colorScheme.textAndIconColorBrand,
                        style = MyukoTheme.typography.bodyLarge,
                    )
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .background(MyukoTheme.colorScheme.errorColor, CircleShape),
                    )
                }
            } else {
                SingleText(
                    text = "查看详情",
                    color = MyukoTheme.colorScheme.textAndIconColorAverage,
                    fontWeight = FontWeight.Normal,
                    style = MyukoTheme.typography.bodyLarge,
                )
            }
            Icon(
                imageVector = AppIcons.ArrowRightSmall,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MyukoTheme.colorScheme.textAndIconColorAverage,
            )
        }
    }
}

@Composable
private fun FeedbackReplyStatusBadge(record: FeedbackRecord) {
    val text = feedbackReplyStatusLabel(record)
    // Replied status is derived by comparing the label text, so changing the strings in
    // feedbackReplyStatusLabel also changes the badge colors chosen here.
    val replied = text == "已回复"

    Box(
        modifier = Modifier
            .testTag("feedback_reply_status_badge")
            .background(
                color = if (replied) MyukoTheme.colorScheme.brandColorContainer else MyukoTheme.colorScheme.bgColorSecondaryContainer,
                shape = RoundedCornerShape(4.dp),
            )
            .padding(horizontal = MyukoTheme.paddings.medium, vertical = MyukoTheme.paddings.extraSmall),
        contentAlignment = Alignment.TopStart,
    ) {
        SingleText(
            text = text,
            color = if (replied) MyukoTheme.colorScheme.textAndIconColorBrand else MyukoTheme.colorScheme.textAndIconColorAverage,
            fontWeight = FontWeight.Medium,
            style = MyukoTheme.typography.labelLarge,
        )
    }
}

/**
 * Either an unread reply or a positive replyCount counts as replied. For example, hasUnreadReply
 * false with replyCount 2 gives "已回复", while false with 0 gives "待回复", as for the third sample
 * record.
 */
fun feedbackReplyStatusLabel(record: FeedbackRecord): String =
    if (record.hasUnreadReply || record.replyCount > 0) "已回复" else "待回复"

// Groups records by local date, newest first; only the first group gets a relative date label.
private fun List<FeedbackRecord>.toFeedbackGroups(): List<FeedbackDateGroup> {
    // Returning early skips the time-zone lookup and sorting for an empty list.
    if (isEmpty()) return emptyList()
    val zone = TimeZone.currentSystemDefault()
    // Sorting newest first before groupBy matters because groupBy keeps encounter order. Records
    // inside each day stay newest first, and each group's first record is its latest. For example,
    // records at today 10:00, today 09:00 and yesterday form two groups: today's group holds the
    // 10:00 and 09:00 records in that order.
    return sortedByDescending { it.createdAt }
        .groupBy { Instant.fromEpochMilliseconds(it.createdAt).toLocalDateTime(zone).date }
        .entries
        .sortedByDescending { it.key }
        .mapIndexed { index, entry ->
            val sampleMillis = entry.value.first().createdAt
            // Only the newest day uses the relative text; older days use formatDateGroup. Both are
            // computed from the group's latest createdAt.
            val label = if (index == 0) sampleMillis.toRelativeDateText() else sampleMillis.formatDateGroup()
            FeedbackDateGroup(label = label, items = entry.value)
        }
}

/**
 * Converts epoch millis to local time in the system zone. Hour and minute are zero-padded, so 9
 * and 5 become "09:05". Month and day are not padded.
 */
private fun Long.toSubmitDateTimeText(): String {
    val zone = TimeZone.currentSystemDefault()
    val date = Instant.fromEpochMilliseconds(this).toLocalDateTime(zone)
    // The current time is read on every call and in the same zone, so the year check follows the
    // device's local year.
    val now = Clock.System.now().toLocalDateTime(zone)
    val hh = date.hour.toString().padStart(2, '0')
    val mm = date.minute.toString().padStart(2, '0')
    return if (date.year == now.year) {
        "${date.monthNumber}月${date.dayOfMonth}日 $hh:$mm"
    } else {
        "${date.year}年${date.monthNumber}月${date.dayOfMonth}日 $hh:$mm"
    }
}
