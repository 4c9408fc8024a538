package com.yy.myuko.shared.presentation.screen.main.home.component.notice

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.multiplatform.webview.web.WebView
import com.multiplatform.webview.web.rememberWebViewStateWithHTMLData
import kotlin.math.roundToInt

/** The web view's text zoom in percent: the system font scale times the user's scale, 100 at 1 × 1. */
fun noticeHtmlTextZoomPercent(fontScale: Float, userScale: Float): Int = (fontScale * userScale * 100f).roundToInt()

/**
 * A notice's HTML body in a web view, [textZoomPercent] as its text zoom and
 * [defaultBackgroundColor] behind the page. [onWebViewError] is called when the web view cannot
 * be created, so the caller can show the plain text instead.
 */
@Composable
fun NoticeHtmlWebView(
    html: String,
    textZoomPercent: Int,
    modifier: Modifier = Modifier,
    onWebViewError: () -> Unit = {},
    defaultBackgroundColor: Color = Color.Transparent,
) {
    val state = rememberWebViewStateWithHTMLData(data = html, mimeType = "text/html")
    LaunchedEffect(state, textZoomPercent) {
        val native = runCatching { state.nativeWebView }.getOrNull() ?: return@LaunchedEffect
        if (native.settings.textZoom != textZoomPercent) native.settings.textZoom = textZoomPercent
    }
    WebView(
        state = state,
        modifier = modifier.background(defaultBackgroundColor),
        captureBackPresses = false,
        onCreated = { webView ->
            runCatching {
                webView.setBackgroundColor(defaultBackgroundColor.toArgb())
                webView.settings.textZoom = textZoomPercent
            }.onFailure { onWebViewError() }
        },
    )
}
