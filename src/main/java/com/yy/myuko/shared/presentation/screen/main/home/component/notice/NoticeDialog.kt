/*
 * Shows a queue of popup notices one at a time in a modal dialog, once the host allows it and the
 * page beneath has stopped scrolling. NoticeDialog keeps open, finished and the current index as
 * state keyed on the notice list, so a new list resets them while the same list stays done after
 * it has been closed. A LaunchedEffect on visible and notices waits for scroll idle, opens the
 * dialog and reports it; the confirm button steps through the list, and only the last confirm
 * reports completion before closing. NoticeBody renders HTML notices in a WebView and drops to
 * plain text if that WebView fails.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.notice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.Res
import com.yy.myuko.shared.common_done
import com.yy.myuko.shared.domain.notice.html.noticeHtmlToPlainText
import com.yy.myuko.shared.domain.notice.model.PopupNotice
import org.jetbrains.compose.resources.stringResource

/** 页面滚动停下多久后才弹公告。 */
private const val NoticeScrollIdleMs: Long = 500L

/**
 * 首页公告弹窗：[visible] 放行后等页面滚动停下再弹出 [notices]，逐条显示。
 * 弹出后回调 [onPresented]；最后一条点确认时回调 [onPresentationCompleted]；弹窗关闭（确认完或返回键）时回调 [onClose]。
 * 弹出后即使 [visible] 变为 false 也保持显示，直到关闭；同一份公告列表只弹一次。
 */
@Composable
fun NoticeDialog(
    visible: Boolean,
    notices: List<PopupNotice>,
    scrollActivity: NoticeScrollActivity,
    onPresented: () -> Unit,
    onPresentationCompleted: () -> Unit,
    onClose: () -> Unit,
) {
    // Keyed on notices, so a list that is not equal to the previous one starts again closed,
    // unfinished and at index 0.
    var open by remember(notices) { mutableStateOf(false) }
    var finished by remember(notices) { mutableStateOf(false) }
    var index by remember(notices) { mutableStateOf(0) }
    // The effect is not restarted by callback changes, so it reads onPresented through this
    // updated state to call the latest one.
    val currentPresented by rememberUpdatedState(onPresented)

    // Restarts whenever visible or notices change; if visible turns false while waiting for scroll
    // idle, the coroutine is cancelled and nothing opens.
    LaunchedEffect(visible, notices) {
        // Once open, the effect never reopens or reports again; once finished, the same list never
        // shows again; an empty list never opens, which also keeps notices.first() below from
        // throwing.
        if (!visible || open || finished || notices.isEmpty()) return@LaunchedEffect
        // The dialog waits for the page under it to stop scrolling before it comes up.
        awaitNoticeScrollIdle(scrollActivity, NoticeScrollIdleMs)
        noticeDiagLog.i { "NoticeDialog show count=${notices.size} first=${notices.first().id}" }
        // Setting open recomposes this function into the dialog; onPresented runs right after
        // that, in the same coroutine.
        open = true
        currentPresented()
    }
    // getOrNull keeps an index past the end from throwing; while closed or with no notice at the
    // index, nothing is drawn.
    val notice = notices.getOrNull(index)
    if (!open || notice == null) return

    // Marking the list finished makes the effect's guard skip it from now on; then the caller is
    // told.
    val close: () -> Unit = {
        open = false
        finished = true
        onClose()
    }
    // With 3 notices, confirm moves the index from 0 to 1 to 2; at index 2, the last one, it
    // reports completion and then closes, so onPresentationCompleted always comes before onClose.
    val confirm: () -> Unit = {
        if (index < notices.lastIndex) {
            index++
        } else {
            onPresentationCompleted()
            close()
        }
    }
    Dialog(
        // Back closes it without completing; outside taps are ignored.
        onDismissRequest = close,
        properties = DialogProperties(dismissOnClickOutside = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MyukoTheme.shapes.medium)
                .background(MyukoTheme.colorScheme.bgColorContainer)
                .padding(MyukoTheme.paddings.huge),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = notice.title,
                style = MyukoTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            )
            // The body is capped at 360 dp, so a long notice scrolls inside it instead of pushing
            // the confirm button out of the dialog.
            NoticeBody(
                notice = notice,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .padding(vertical = MyukoTheme.paddings.large),
            )
            // clip comes before background and clickable, so both the fill and the press feedback
            // follow the mediumSmall shape.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(MyukoTheme.shapes.mediumSmall)
                    .background(MyukoTheme.colorScheme.brandColor)
                    .clickable(onClick = confirm)
                    .padding(vertical = MyukoTheme.paddings.medium),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(Res.string.common_done),
                    style = MyukoTheme.typography.labelLarge,
                    color = MyukoTheme.colorScheme.textAndIconColorAnti,
                )
            }
        }
    }
}

/** 公告正文：HTML 公告用 WebView，WebView 出错时改用纯文本；其余直接显示文字。 */
@Composable
private fun NoticeBody(notice: PopupNotice, modifier: Modifier) {
    // The failure flag is keyed on notice.id, so moving to the next notice tries the WebView
    // again.
    var webViewFailed by remember(notice.id) { mutableStateOf(false) }
    // An HTML notice stays in the WebView until the WebView reports an error; from then on the
    // same notice shows as text.
    if (notice.isHtmlNotice() && !webViewFailed) {
        // Text zoom follows the system font scale with the user scale fixed at 1, so a font scale
        // of 1.3 gives 130%.
        NoticeHtmlWebView(
            html = notice.content,
            textZoomPercent = noticeHtmlTextZoomPercent(LocalDensity.current.fontScale, 1f),
            modifier = modifier,
            onWebViewError = { webViewFailed = true },
        )
    } else {
        // An HTML notice reaching this branch has failed in the WebView and is converted to plain
        // text; other content shows as is. The result is cached per content string.
        val text = remember(notice.content) {
            if (notice.isHtmlNotice()) noticeHtmlToPlainText(notice.content) else notice.content
        }
        // Scrolls within the height cap that the caller's modifier sets.
        Text(
            text = text,
            style = MyukoTheme.typography.bodyMedium,
            color = MyukoTheme.colorScheme.textAndIconColorSecondary,
            modifier = modifier.verticalScroll(rememberScrollState()),
        )
    }
}
