/*
 * The subscription feed screen. It reads state from SubscriptionViewModel, dispatches Foreground
 * on every resume, and shows each ShowMessage effect as a toast. The body checks spinner, error,
 * empty and list in that order, and the first three apply only while there are no groups; once any
 * group exists, the list shows even while loading or after an error. The list draws each group as
 * a date header followed by its rows, asks for LoadMore near the end, and shows a footer spinner
 * while more is loading. The stale-cache note sits above whichever body is shown.
 */
package com.yy.myuko.shared.presentation.screen.subscription

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.core.ui.foundation.effect.LazyListPaginationEffect
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.AsyncImage
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.domain.notification.model.SubscriptionFeedItem
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.EmptyItem1
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState

/** 我的订阅：按业务日分组的更新流，滚到底加载下一页，回到前台检查首页。 */
@Composable
fun SubscriptionScreen(
    onBack: () -> Unit,
    onOpenVideo: (videoId: String, playerCode: String?) -> Unit = { _, _ -> },
    model: SubscriptionViewModel = viewModel { SubscriptionViewModel() },
) {
    // The delegate recomposes the screen on each new state from the lifecycle-aware collection.
    val state by model.stateCollectAsStateWithLifecycle()
    val toaster = LocalToaster.current
    // ON_RESUME also fires on the first resume, so Foreground is sent when the screen first
    // appears, not only on returning to it.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.dispatchAction(SubscriptionAction.Foreground) }
    // The when covers the only effect type, ShowMessage, and shows its text through the current
    // toaster.
    model.collectSideEffects { effect ->
        when (effect) {
            is SubscriptionEffect.ShowMessage -> toaster.show(effect.message)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage),
    ) {
        NavBar(title = "我的订阅", onBack = onBack)
        // Shown with any body, including the list.
        if (state.isStale) {
            SingleText(
                text = "当前显示的是缓存内容",
                modifier = Modifier.fillMaxWidth().padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.small),
                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                style = MyukoTheme.typography.bodySmall,
            )
        }
        when {
            // Checked before the error branch: with no groups, an active load shows the spinner
            // even if an error is also set.
            state.groups.isEmpty() && state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }
            state.groups.isEmpty() && state.error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Retry goes back through the view model; the state's error text is passed on as
                // the message.
                StatusPlaceholder(StatusState.Error(onRetry = { model.dispatchAction(SubscriptionAction.Retry) }, message = state.error))
            }
            // No groups, not loading and no error.
            state.groups.isEmpty() -> Column(Modifier.fillMaxSize()) {
                Spacer(modifier = Modifier.weight(1f))
                StatusPlaceholder(
                    state = StatusState.Empty(icon = AppIcons.EmptyItem1, title = "还没有订阅更新"),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
                // The 1 to 5 spacer weights put the placeholder about a sixth of the way down the
                // free height: with 600dp free, 100dp sits above it and 500dp below.
                Spacer(modifier = Modifier.weight(5f))
            }
            else -> SubscriptionFeedList(state = state, onAction = model::dispatchAction, onOpenVideo = onOpenVideo)
        }
    }
}

/**
 * The list body, used only when at least one group exists.
 */
@Composable
private fun SubscriptionFeedList(
    state: SubscriptionUiState,
    onAction: (Any) -> Unit,
    onOpenVideo: (videoId: String, playerCode: String?) -> Unit,
) {
    val listState = rememberLazyListState()
    LazyListPaginationEffect(listState, 3) {
        // The effect can fire again while a load is running; this guard sends LoadMore only when
        // more pages exist and neither a first load nor a next-page load is in progress.
        if (state.hasMore && !state.isLoading && !state.isLoadingMore) onAction(SubscriptionAction.LoadMore)
    }
    // Read once here and passed to every row, which uses it in displayText.
    val highlight = MyukoTheme.colorScheme.textAndIconColorBrand
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.large),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
    ) {
        // Each group adds one header item, keyed "date_" plus the date, followed by one item per
        // entry.
        state.groups.forEach { group ->
            item(key = "date_${group.date}") {
                SingleText(
                    text = formatSubscriptionBusinessDate(group.date),
                    color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                    style = MyukoTheme.typography.bodySmall,
                )
            }
            // The key combines the date and the video id, so the same video in two groups gets
            // distinct keys. The same video id twice in one group would repeat a key, which
            // LazyColumn rejects.
            items(group.items, key = { "${group.date}_${it.videoId}" }) { item ->
                SubscriptionItemRow(
                    item = item,
                    groupDate = group.date,
                    highlight = highlight,
                    onClick = { onOpenVideo(item.videoId, item.effectivePlayerCode()) },
                )
            }
        }
        // The footer is added only while a next page is loading, after every group.
        if (state.isLoadingMore) {
            item(key = SUBSCRIPTION_FOOTER_KEY) {
                // A centred 24dp spinner with medium padding, matching the first-load spinner's
                // size.
                Box(Modifier.fillMaxWidth().padding(MyukoTheme.paddings.medium), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
            }
        }
    }
}

/** Must not collide with any group or item key in the same LazyColumn. */
private const val SUBSCRIPTION_FOOTER_KEY = "subscription_load_more_footer"

/**
 * One feed entry: the cover on the left and three single-line texts on the right.
 */
@Composable
private fun SubscriptionItemRow(
    item: SubscriptionFeedItem,
    groupDate: String,
    highlight: androidx.compose.ui.graphics.Color,
    onClick: () -> Unit,
) {
    // The whole row is the touch target for opening the video.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
    ) {
        // The cover has a fixed 120 by 68dp size, cropped to fill it, with 6dp corners.
        AsyncImage(
            url = item.cover,
            contentDescription = item.title,
            modifier = Modifier.size(width = 120.dp, height = 68.dp).clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Crop,
        )
        // The weight gives the text column all the width left after the cover and the spacing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
        ) {
            // Read entries show their title in the secondary colour; unread ones use the primary
            // colour.
            Text(
                text = item.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MyukoTheme.typography.bodyLarge,
                color = if (item.isRead) MyukoTheme.colorScheme.textAndIconColorSecondary else MyukoTheme.colorScheme.textAndIconColorPrimary,
            )
            // The item builds its own line from the highlight colour, cut to one line with an
            // ellipsis.
            Text(
                text = item.displayText(highlight),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                style = MyukoTheme.typography.bodySmall,
            )
            // Formatted from the item's update time together with its group's date.
            Text(
                text = formatSubscriptionItemTime(item.updatedAt, groupDate),
                maxLines = 1,
                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                style = MyukoTheme.typography.labelSmall,
            )
        }
    }
}
