/*
 * Lists platform notices from PlatformNoticeViewModel with an unread dot per item and hands the
 * tapped notice's id to onItemClick. On each resume the screen rereads the local read set before
 * foreground handling, so a notice opened in the detail screen, whose view model marks it read,
 * loses its dot when the user comes back. The body shows a loader, an error with retry, an empty
 * placeholder or the list, and the loader and error appear only while no notices are held.
 */
package com.yy.myuko.shared.presentation.screen.platformnotice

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
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.shared.domain.notice.model.Notice
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.EmptyItem2
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.PageLoadingIndicator
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState
import com.yy.myuko.shared.presentation.widget.rememberPageLoadingShown

/** 平台公告列表；回到本页时重读本地已读集合，点开的公告不再显示未读点。 */
@Composable
fun PlatformNoticeListScreen(
    onBack: () -> Unit,
    onItemClick: (String) -> Unit,
) {
    val viewModel: PlatformNoticeViewModel = viewModel { PlatformNoticeViewModel() }
    val state by viewModel.stateCollectAsStateWithLifecycle()
    // refreshRead runs before onAppForeground on every resume, including the first; nothing is
    // done on pause.
    LifecycleResumeEffect(viewModel) {
        viewModel.refreshRead()
        viewModel.onAppForeground()
        onPauseOrDispose { }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage)
            .windowInsetsPadding(MyukoWindowInsets.statusBars),
    ) {
        NavBar(title = "平台公告", onBack = onBack)
        // Loading is passed only when the list is empty, so a reload with notices already shown
        // keeps the list on screen.
        val loadingShown = rememberPageLoadingShown(loading = state.isLoading && state.notices.isEmpty())
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // The first matching branch wins; an error while notices are held is not shown here
            // and the list stays.
            when {
                loadingShown -> PageLoadingIndicator()
                state.notices.isEmpty() && state.errorMessage != null -> StatusPlaceholder(
                    state = StatusState.Error(onRetry = viewModel::retry, message = state.errorMessage),
                )
                state.notices.isEmpty() -> StatusPlaceholder(
                    state = StatusState.Empty(icon = AppIcons.EmptyItem2, title = "暂无公告"),
                )
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Notice ids are the lazy keys and must be unique, or LazyColumn throws;
                    // unread status is computed from localReadIds on each composition, so a new
                    // read set in state updates the dots.
                    items(state.notices, key = { it.id }) { notice ->
                        PlatformNoticeItem(
                            notice = notice,
                            unread = notice.isUnread(state.localReadIds),
                            onClick = { onItemClick(notice.id) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * One row with the title and plain-text body on the left and an 8dp brand-colored dot on the
 * right, only when unread.
 */
@Composable
private fun PlatformNoticeItem(
    notice: Notice,
    unread: Boolean,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the padded area is part of the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the dot does not use, which keeps the dot
        // at the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small)) {
            SingleText(
                text = notice.title,
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                style = MyukoTheme.typography.titleSmall,
            )
            SingleText(
                text = platformNoticePlainText(notice),
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = MyukoTheme.typography.labelMedium,
            )
        }
        if (unread) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(MyukoTheme.colorScheme.brandColor),
            )
        }
    }
}
