// Stand-in for com.multiplatform.webview.web.WebView and PlatformWebViewParams (compose-webview-multiplatform): the
// composable takes its place in the layout but creates no native web view (there is no Android view host for
// Compose here), so the state stays Initializing and navigator commands go nowhere.
package com.multiplatform.webview.web

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

typealias NativeWebView = android.webkit.WebView

class WebViewFactoryParam(val context: Context)

class PlatformWebViewParams(
    val client: AccompanistWebViewClient? = null,
)

@Composable
fun WebView(
    state: WebViewState,
    modifier: Modifier = Modifier,
    captureBackPresses: Boolean = true,
    navigator: WebViewNavigator = rememberWebViewNavigator(),
    onCreated: (NativeWebView) -> Unit = {},
    onDispose: (NativeWebView) -> Unit = {},
    platformWebViewParams: PlatformWebViewParams? = null,
    factory: ((WebViewFactoryParam) -> NativeWebView)? = null,
) {
    Box(modifier)
}
