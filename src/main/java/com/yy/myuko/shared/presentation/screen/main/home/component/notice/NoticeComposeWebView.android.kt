package com.yy.myuko.shared.presentation.screen.main.home.component.notice

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.multiplatform.webview.web.PlatformWebViewParams
import com.multiplatform.webview.web.WebView
import com.multiplatform.webview.web.WebViewNavigator
import com.multiplatform.webview.web.WebViewState
import com.yy.myuko.shared.presentation.webview.NoTextMenuWebView

@Composable
internal fun NoticeComposeWebView(
    state: WebViewState,
    modifier: Modifier,
    navigator: WebViewNavigator,
    params: PlatformWebViewParams?,
    textZoomPercent: Int,
) {
    // Keyed on state, so the marker runs once per new state rather than on every recomposition.
    DisposableEffect(state) {
        markNoticeHtmlWebViewCreated()
        onDispose {
            // Nothing to release here; the WebView itself is destroyed by the WebView composable's onDispose.
        }
    }

    // Reruns only when state or textZoomPercent changes. If the native WebView is not there yet,
    // this run does nothing.
    LaunchedEffect(state, textZoomPercent) {
        // The native WebView may not be created yet; its getter throws in that case.
        val native = runCatching { state.nativeWebView }.getOrNull()
        val settings = native?.settings ?: return@LaunchedEffect
        // Writes the setting only when it differs from the current value.
        if (settings.textZoom != textZoomPercent) {
            settings.textZoom = textZoomPercent
        }
    }

    // Back presses are not captured, so they reach the enclosing screen.
    WebView(
        state = state,
        modifier = modifier,
        captureBackPresses = false,
        navigator = navigator,
        onDispose = { webView ->
            // Best-effort cleanup to release WebView resources.
            webView.destroy()
        },
        platformWebViewParams = params,
        factory = { NoTextMenuWebView(it.context) },
    )
}
