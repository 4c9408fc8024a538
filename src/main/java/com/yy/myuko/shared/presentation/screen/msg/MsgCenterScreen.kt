/*
 * Shows the message centre: a fixed row of grid sessions, the platform notice entry, the feedback
 * session and the remaining sessions in a lazy list. MsgCenterScreen owns the view model, reloads
 * it on every resume and passes its state and actions down. MsgCenterScreenContent is stateless
 * and draws only from MsgCenterUiState. Callbacks run up to the caller for navigation and to the
 * view model for retry and stale refresh. GridEntry, SessionItem and SessionRow turn
 * SessionOverview values into rows. Unread counts arrive as Long and are clamped before being
 * shown as Int badges.
 */
package com.yy.myuko.shared.presentation.screen.msg

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.shared.domain.notification.model.SessionOverview
import com.yy.myuko.shared.presentation.screen.interaction.component.InteractionAvatar
import com.yy.myuko.shared.presentation.screen.platformnotice.platformNoticeListTimeText
import com.yy.myuko.shared.presentation.screen.platformnotice.platformNoticePlainText
import com.yy.myuko.shared.presentation.util.toRelativeDateText
import com.yy.myuko.shared.presentation.widget.ContentWithUnreadCountBadge
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.StaleContentBar
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState

/** 固定面板四格的标题，按会话 id。 */
private val gridTitles = mapOf("reply" to "回复我的", "like" to "收到的赞", "subscribe" to "订阅更新", "system" to "系统通知")

/**
 * 消息中心：固定面板（回复、赞、订阅、系统）、平台公告入口和其余会话。每次回到本页都重新加载，
 * 已读的会话回来后不再显示未读数。
 */
@Composable
fun MsgCenterScreen(
    onBack: () -> Unit,
    onSessionClick: (SessionOverview) -> Unit,
    onPlatformNoticeClick: () -> Unit,
) {
    // The factory runs only when no MsgCenterViewModel exists yet for this owner, so recomposition
    // reuses the same instance.
    val viewModel: MsgCenterViewModel = viewModel { MsgCenterViewModel() }
    val state by viewModel.stateCollectAsStateWithLifecycle()
    // load runs on the first resume and again on each return to the page. That refresh is what
    // clears the unread counts of sessions read elsewhere.
    LifecycleResumeEffect(viewModel) {
        viewModel.load()
        // Nothing needs undoing on pause, so the cleanup is empty.
        onPauseOrDispose { }
    }
    // A plain retry calls load, while the stale bar goes through refreshFromStaleBar.
    MsgCenterScreenContent(
        state = state,
        onBack = onBack,
        onSessionClick = onSessionClick,
        onPlatformNoticeClick = onPlatformNoticeClick,
        onRetry = viewModel::load,
        onRefreshStale = viewModel::refreshFromStaleBar,
    )
}

/**
 * Without an explicit stale handler, the stale bar falls back to onRetry, which itself defaults to
 * doing nothing.
 */
@Composable
fun MsgCenterScreenContent(
    state: MsgCenterUiState,
    onBack: () -> Unit,
    onSessionClick: (SessionOverview) -> Unit,
    onPlatformNoticeClick: () -> Unit,
    onRetry: () -> Unit = {},
    onRefreshStale: () -> Unit = onRetry,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage)
            .windowInsetsPadding(MyukoWindowInsets.statusBars),
    ) {
        NavBar(title = "消息中心", onBack = onBack)
        // Appears only while state.showCacheRefreshError is true and sits above the grid.
        StaleContentBar(
            modifier = Modifier.padding(horizontal = MyukoTheme.paddings.huge),
            visible = state.showCacheRefreshError,
            onRefresh = onRefreshStale,
        )
        // Grid sessions appear in state order, spaced evenly across the width.
        Row(
            modifier = Modifier.fillMaxWidth().padding(MyukoTheme.paddings.huge),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            state.gridSessions.forEach { session ->
                GridEntry(session = session, onClick = { onSessionClick(session) })
            }
        }
        // weight(1f) gives the list all the height left under the nav bar, stale bar and grid.
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            state.platformNotice?.let { notice ->
                item(key = "platform_notice") {
                    // An empty plain-text body falls back to the notice title. Unread is shown as
                    // a single dot-like count of 1, not a real count.
                    SessionRow(
                        title = "平台公告",
                        preview = platformNoticePlainText(notice).ifBlank { notice.title },
                        time = platformNoticeListTimeText(notice.effectiveTime).orEmpty(),
                        unreadCount = if (state.hasUnreadPlatformNotice) 1 else 0,
                        avatarUrl = null,
                        onClick = onPlatformNoticeClick,
                    )
                }
            }
            // Feedback gets its own fixed key and comes right after the notice, ahead of the other
            // sessions.
            state.feedbackEntry?.let { session ->
                item(key = "feedback") { SessionItem(session) { onSessionClick(session) } }
            }
            // Keys are session ids, so two sessions with the same id would break the lazy list,
            // which requires unique keys.
            items(state.dynamicWithoutFeedback, key = { it.sessionId }) { session ->
                SessionItem(session) { onSessionClick(session) }
            }
            if (state.showLoadError) {
                // The error sits after any loaded items, so those items stay visible when a reload
                // fails.
                item(key = "error") {
                    Box(Modifier.fillMaxWidth().padding(MyukoTheme.paddings.huge), contentAlignment = Alignment.Center) {
                        StatusPlaceholder(StatusState.Error(onRetry = onRetry, message = state.error))
                    }
                }
            }
        }
    }
}

@Composable
private fun GridEntry(session: SessionOverview, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable(onClick = onClick).padding(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
    ) {
        // Clamping to Int.MAX_VALUE keeps the Long-to-Int conversion from wrapping to a negative
        // count.
        ContentWithUnreadCountBadge(count = session.unreadCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) {
            Box(
                Modifier.size(48.dp).clip(CircleShape).background(MyukoTheme.colorScheme.brandColorContainer),
            )
        }
        SingleText(
            text = gridTitles[session.sessionId] ?: session.sessionName,
            style = MyukoTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun SessionItem(session: SessionOverview, onClick: () -> Unit) = SessionRow(
    title = session.sessionName,
    preview = session.lastMessageContent,
    time = if (session.lastMessageTime > 0) session.lastMessageTime.toRelativeDateText() else "",
    unreadCount = session.unreadCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
    avatarUrl = session.avatar,
    onClick = onClick,
)

@Composable
private fun SessionRow(
    title: String,
    preview: String,
    time: String,
    unreadCount: Int,
    avatarUrl: String?,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge wraps the avatar. The platform notice passes a null avatar URL to
        // InteractionAvatar.
        ContentWithUnreadCountBadge(count = unreadCount) { InteractionAvatar(avatarUrl = avatarUrl) }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted title gives up space first, so the time stays whole at the right.
                SingleText(text = title, modifier = Modifier.weight(1f), style = MyukoTheme.typography.titleSmall)
                SingleText(
                    text = time,
                    color = MyukoTheme.colorScheme.textAndIconColorAverage,
                    style = MyukoTheme.typography.labelMedium,
                )
            }
            SingleText(
                text = preview,
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = MyukoTheme.typography.bodySmall,
            )
        }
    }
}
