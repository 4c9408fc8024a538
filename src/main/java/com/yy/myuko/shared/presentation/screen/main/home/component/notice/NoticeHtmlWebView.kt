/*
 * Decides when popup notice content needs a WebView, wraps HTML fragments into a full page, and
 * renders that page with a client that reports a lost renderer and a first committed frame.
 * Content counts as HTML when its type is Other or its text looks like HTML, and the same test
 * decides whether the WebView engine is started early and whether an offscreen WebView is
 * prewarmed. NoticeWebViewPrewarmEffect runs engine start-up and prewarming as two separate
 * effects, each skipped once noticeWebViewWarmed reports true, and registers the prewarmed view in
 * the process-wide state of NoticeWebViewSupport.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.notice

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.multiplatform.webview.web.PlatformWebViewParams
import com.multiplatform.webview.web.rememberWebViewNavigator
import com.multiplatform.webview.web.rememberWebViewStateWithHTMLData
import com.yy.myuko.shared.domain.notice.html.looksLikeNoticeHtml
import com.yy.myuko.shared.domain.notice.model.NoticeContentType
import com.yy.myuko.shared.domain.notice.model.PopupNotice
import kotlin.math.roundToInt

/** 公告正文的文字缩放百分比：系统字号 × 用户缩放，取整后限制在 50..300。 */
fun noticeHtmlTextZoomPercent(fontScale: Float, userScale: Float): Int =
    (fontScale * userScale * 100f).takeIf { it.isFinite() }?.roundToInt()?.coerceIn(50, 300) ?: 100

/** 正文要用 WebView 显示的公告。 */
internal fun PopupNotice.isHtmlNotice(): Boolean =
    contentType == NoticeContentType.Other || looksLikeNoticeHtml(content)

/** 首屏落定后、有待弹的 HTML 公告时，预热公告 WebView。 */
fun shouldPrewarmNoticeWebView(isFirstScreenSettled: Boolean, notices: List<PopupNotice>): Boolean =
    isFirstScreenSettled && notices.any { it.isHtmlNotice() }

/** 有待弹的 HTML 公告时，提前异步启动 WebView 内核。 */
fun shouldStartUpNoticeWebView(notices: List<PopupNotice>): Boolean = notices.any { it.isHtmlNotice() }

/** 正文片段包成整页：带 viewport，正文放在 `notice-root` 里；本身已是整页的原样返回。 */
internal fun noticeHtmlDocument(html: String): String =
    if (Regex("<\\s*html[\\s>]", RegexOption.IGNORE_CASE).containsMatchIn(html)) {
        // The regex matches an opening html tag in any case with optional spaces after the "<",
        // such as "<HTML>" or "< html lang=...>"; such a page goes through unchanged and gets no
        // viewport or notice-root wrapper.
        html
    } else {
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no\">" +
            "</head><body style=\"margin:0;background:transparent\"><div id=\"notice-root\" class=\"page-stack\">" +
            html + "</div></body></html>"
    }

/**
 * 用 WebView 显示一段公告 HTML。渲染进程没了时 WebView 被销毁并回调 [onWebViewError]，
 * 调用方改用纯文本；首帧提交时回调 [onCommitVisible]。
 */
@Composable
fun NoticeHtmlWebView(
    html: String,
    textZoomPercent: Int,
    modifier: Modifier = Modifier,
    onWebViewError: () -> Unit = {},
    defaultBackgroundColor: Color = Color.Transparent,
    onCommitVisible: () -> Unit = {},
) {
    // The wrapped document is rebuilt only when html changes.
    val document = remember(html) { noticeHtmlDocument(html) }
    val state = rememberWebViewStateWithHTMLData(data = document, mimeType = "text/html")
    val navigator = rememberWebViewNavigator()
    val currentError by rememberUpdatedState(onWebViewError)
    val currentCommit by rememberUpdatedState(onCommitVisible)
    // One client per composition; the callbacks go through the updated states.
    val client = remember { NoticeRenderGoneWebViewClient(onCommitVisible = { currentCommit() }, onGone = { currentError() }) }
    // Params depend only on the client, which is remembered once, so the same params object is
    // passed on every recomposition.
    val params = remember(client) { PlatformWebViewParams(client = client) }
    // Text zoom is passed through to the platform WebView, and the background, transparent by
    // default, is painted behind it.
    NoticeComposeWebView(
        state = state,
        modifier = modifier.background(defaultBackgroundColor),
        navigator = navigator,
        params = params,
        textZoomPercent = textZoomPercent,
    )
}

/**
 * 按需预热公告 WebView：[startUp] 时异步启动 WebView 内核，[prewarm] 时再建一个离屏 WebView
 * 预先加载一次空页，公告页首帧提交后释放。
 */
@Composable
fun NoticeWebViewPrewarmEffect(prewarm: Boolean, startUp: Boolean) {
    // This context serves both the engine start-up and the offscreen WebView.
    val context = androidx.compose.ui.platform.LocalContext.current
    // Keyed only on startUp; once this process has a warmed notice WebView, start-up is skipped.
    LaunchedEffect(startUp) {
        if (!startUp || noticeWebViewWarmed()) return@LaunchedEffect
        noticePrewarmLog.i { "NoticeWebViewPrewarm event=startup t_ms=${NoticeRevealClock.elapsedMs()}" }
        // A throw from start is caught and logged by exception class name; the completion callback
        // only logs its success flag and UI-thread time.
        runCatching {
            CompatNoticeWebViewStartUp.start(context, shouldRunUiThreadStartUpTasks = false) { success, uiMs ->
                noticePrewarmLog.i { "NoticeWebViewPrewarm event=startup_done success=$success ui_ms=$uiMs" }
            }
        }.onFailure { noticePrewarmLog.w { "NoticeWebViewPrewarm event=startup_error reason=${it::class.simpleName}" } }
    }
    LaunchedEffect(prewarm) {
        // Skips when a warm view is held or a notice WebView was warmed or created before, so
        // after one successful prewarm the effect does nothing.
        if (!prewarm || noticeWarmWebView != null || noticeWebViewWarmed()) return@LaunchedEffect
        runCatching {
            // The view is built with the composition's context and is not attached to any window
            // here.
            val view = android.webkit.WebView(context)
            view.webViewClient = NoticeWarmWebViewClient()
            // It is registered before loading, so it counts as warmed even if loading throws, and
            // it stays held until releaseNoticeWarmWebView destroys it.
            holdNoticeWarmWebView(view)
            // Loads the wrapper page with an empty body and no base URL.
            view.loadDataWithBaseURL(null, noticeHtmlDocument(""), "text/html", "utf-8", null)
        }.onFailure { noticePrewarmLog.w { "NoticeWebViewPrewarm event=prewarm_error reason=${it::class.simpleName}" } }
    }
}
