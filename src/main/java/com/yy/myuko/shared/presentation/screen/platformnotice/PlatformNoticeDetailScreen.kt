/*
 * Shows a single platform notice, with a navigation bar, its title, its publish time and its body.
 * The screen obtains a view model keyed by the notice id and passes only the notice from its state
 * to the content composable. A null notice shows an empty placeholder. Otherwise an HTML body is
 * rendered in a web view and any other body as scrollable plain text. A web view error sets a flag
 * saved per notice id, and from then on that notice shows plain text instead.
 */
package com.yy.myuko.shared.presentation.screen.platformnotice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.shared.domain.notice.model.Notice
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.EmptyItem2
import com.yy.myuko.shared.presentation.screen.main.home.component.notice.NoticeHtmlWebView
import com.yy.myuko.shared.presentation.screen.main.home.component.notice.noticeHtmlTextZoomPercent
import com.yy.myuko.shared.presentation.widget.EmptyPlaceholder
import com.yy.myuko.shared.presentation.widget.NavBar

@Composable
fun PlatformNoticeDetailScreen(
    noticeId: String,
    onBack: () -> Unit,
) {
    // One view model instance per notice id
    val viewModel: PlatformNoticeDetailViewModel =
        viewModel(key = "platform_notice_$noticeId") { PlatformNoticeDetailViewModel(noticeId) }
    // The rest of the view model state is ignored here; only state.notice reaches the content.
    val state by viewModel.stateCollectAsStateWithLifecycle()

    PlatformNoticeDetailContent(
        notice = state.notice,
        onBack = onBack,
    )
}

/**
 * Apart from the saved web view failure flag and the plain text cache, this composable holds no
 * state, so it can be driven directly with any notice or null.
 */
@Composable
fun PlatformNoticeDetailContent(
    notice: Notice?,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage)
            .windowInsetsPadding(MyukoWindowInsets.statusBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(
            title = "公告详情",
            onBack = onBack,
        )

        if (notice == null) {
            // The 1f and 2f weights split the spare height above and below the placeholder in a
            // 1:2 ratio. With 300dp spare, 100dp goes above and 200dp below, so the placeholder
            // sits about a third of the way down.
            Spacer(Modifier.weight(1f))
            EmptyPlaceholder(
                icon = AppIcons.EmptyItem2,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                text = "公告不存在",
            )
            Spacer(Modifier.weight(2f))
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = MyukoTheme.paddings.huge,
                        vertical = MyukoTheme.paddings.large,
                    ),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = notice.title,
                    color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                    style = MyukoTheme.typography.titleMedium,
                )
                // The time text comes from platformNoticePublishText, applied to effectiveTime and
                // not to any other timestamp.
                Text(
                    text = "发布于 ${platformNoticePublishText(notice.effectiveTime)}",
                    color = MyukoTheme.colorScheme.textAndIconColorAverage,
                    style = MyukoTheme.typography.labelMedium,
                )
            }

            // Falls back to plain text once the web view reports an error
            var webViewFailed by rememberSaveable(notice.id) { mutableStateOf(false) }
            // Both body branches share this modifier, so the web view and the plain text fill the
            // same area. weight(1f) gives that area all the height left below the header column.
            val bodyModifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(
                    horizontal = MyukoTheme.paddings.huge,
                    vertical = MyukoTheme.paddings.large,
                )

            // The web view branch is used only while the flag is false. Because the flag is keyed
            // by notice.id, a different notice starts again with the web view.
            if (notice.isHtml() && !webViewFailed) {
                // The text zoom is derived from the system font scale with the user scale fixed at
                // 1.0, so the HTML text follows the device font size setting.
                NoticeHtmlWebView(
                    html = notice.content,
                    textZoomPercent = noticeHtmlTextZoomPercent(
                        fontScale = LocalDensity.current.fontScale,
                        userScale = 1.0f,
                    ),
                    modifier = bodyModifier,
                    onWebViewError = { webViewFailed = true },
                    defaultBackgroundColor = MyukoTheme.colorScheme.bgColorPage,
                )
            } else {
                // Keyed on id and content, so the conversion runs again only when either of them
                // changes, not on every recomposition.
                val plainText = remember(notice.id, notice.content) {
                    platformNoticePlainText(notice)
                }
                // The plain text scrolls inside the bounded weighted area, so a long notice stays
                // readable instead of being clipped.
                Text(
                    text = plainText,
                    modifier = bodyModifier.verticalScroll(rememberScrollState()),
                    style = MyukoTheme.typography.bodyMedium.copy(
                        color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                        lineHeight = 22.sp,
                    ),
                )
            }
        }
    }
}
