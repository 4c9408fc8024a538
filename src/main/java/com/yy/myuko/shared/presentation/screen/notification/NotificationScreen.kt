/*
 * Renders the system notification list from the view model's state. A loading and error boundary
 * wraps the content. Once loaded, a pull-to-refresh LazyColumn shows one card per notice, or an
 * empty-state card with a back action when the list is empty. Retry and pull-to-refresh call back
 * into the view model, which updates the state this screen collects. One list state is shared by
 * the edge-load effects and the LazyColumn, with both edges switched off.
 */
package com.yy.myuko.shared.presentation.screen.notification

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.shared.domain.notification.model.Notice
import com.yy.myuko.shared.domain.notification.model.NoticePayload
import com.yy.myuko.shared.presentation.common.OnAppForeground
import com.yy.myuko.shared.presentation.util.toRelativeDateText
import com.yy.myuko.shared.presentation.widget.AppEdgeIndicator
import com.yy.myuko.shared.presentation.widget.SingleText

/**
 * 系统通知页面。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The factory lambda runs only when the current ViewModelStoreOwner has no instance yet, so
    // recompositions keep the same view model and its state.
    val viewModel: NotificationViewModel = viewModel { NotificationViewModel() }
    // Reading state through the delegate makes this composable recompose on each new state the
    // view model emits.
    val state by viewModel.stateCollectAsStateWithLifecycle()
    OnAppForeground(viewModel::onAppForeground)
    val replyScrollState = rememberReplyScrollState()

    AppLoadingBoundary(
        isLoading = state.isLoading,
        errorMessage = state.errorMessage,
        onRetry = viewModel::retry,
        modifier = modifier.fillMaxSize()
    ) {
        // The same instance must reach both ThreeEdgeLoadEffects and the LazyColumn so the effects
        // observe the list that is actually scrolled.
        val listState = rememberLazyListState()
        // Both edges are reported as absent, not loading and not failed, with no-op callbacks, so
        // any edge load these effects trigger does nothing.
        ThreeEdgeLoadEffects(
            listState = listState,
            scrollState = replyScrollState,
            hasUp = false,
            hasDown = false,
            onUpLoad = {},
            onDownLoad = {},
            upLoading = false,
            downLoading = false,
            upFailed = false,
            downFailed = false
        )
        ThreeEdgeHost(
            ThreeEdgeUiState(),
            indicator = { lodeEdge, displayState, _ ->
                AppEdgeIndicator(lodeEdge, displayState)
            }
        ) {
            // The indicator follows state.isRefreshing, so it stays visible until the view model
            // clears that flag after pullRefresh.
            PullToRefreshBox(
                isRefreshing = state.isRefreshing,
                onRefresh = viewModel::pullRefresh,
                modifier = Modifier.fillMaxSize().edgeRefreshPadding()
            ) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        horizontal = LoopVDimens.PaddingMd,
                        vertical = LoopVDimens.PaddingSm
                    ),
                    verticalArrangement = Arrangement.spacedBy(LoopVDimens.PaddingLg)
                ) {
                    // Keys keep each card's composition tied to its notice id across refreshes;
                    // LazyColumn rejects duplicate keys, so ids must be unique within the list.
                    items(state.messages, key = { it.id }) { SystemNoticeCard(it) }
                    // The spacedBy gap only falls between items, so this single item adds its own
                    // space below the card. The card is the empty state.
                    if (state.messages.isEmpty()) item {
                        // The action only calls onBack, so the empty state leaves the screen
                        // instead of reloading.
                        EmptyStateComponent(
                            title = "Loop 会仔细思考每一条建议",
                            description = buildString {
                                appendLine("通知中心目前为演示模式，你可以先随意留言体验完整流程。")
                                appendLine("开发者：在服务端开放消息订阅接口后，即可在这里同步审核结果。")
                                appendLine("Power User：点击设置里的永久关闭，系统通知也不会再打扰你。")
                                append("关于作者：要去灌水/摸鱼/学习/搞对象请保持人品，玩坏了前端不负责啊.jpg")
                            },
                            actionText = "返回"
                        ) { onBack() }
                        Spacer(Modifier.height(LoopVDimens.PaddingMd))
                    }
                }
                // Aligned inside the PullToRefreshBox's box scope, so it sits over the bottom of
                // the list rather than scrolling with it.
                LoadMoreFooter(
                    isBusy = false,
                    isEnd = false,
                    errorMessage = null,
                    emptyText = "",
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .edgeFooterPadding()
                )
            }
        }
    }
}

/**
 * Draws one notice as a rounded container holding the title, the body and a relative creation
 * time.
 */
@Composable
private fun SystemNoticeCard(notice: Notice<NoticePayload.System>) {
    // Clip runs before background so the fill takes the rounded shape, and padding runs after it
    // so the inset stays inside the coloured area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MyukoTheme.shapes.medium)
            .background(MyukoTheme.colorScheme.bgColorContainer)
            .padding(MyukoTheme.paddings.large),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
    ) {
        SingleText(text = notice.payload.title, style = MyukoTheme.typography.titleSmall)
        // Only each segment's text is used, joined with no separator, so segments "Hi " and
        // "there" show as "Hi there". The line limit and soft wrap let the whole body wrap.
        SingleText(
            text = notice.payload.body.segments.joinToString("") { it.text },
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.bodySmall,
            maxLines = Int.MAX_VALUE,
            softWrap = true,
        )
        SingleText(
            text = notice.createdAt.toRelativeDateText(),
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.labelMedium,
        )
    }
}
