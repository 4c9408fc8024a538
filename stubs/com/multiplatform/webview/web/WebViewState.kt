// Stand-in for com.multiplatform.webview.web.WebViewState, LoadingState and WebContent (compose-webview-multiplatform):
// the state of a web view: its content, loading state and the native view once one exists.
package com.multiplatform.webview.web

import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

sealed class LoadingState {
    data object Initializing : LoadingState()
    data class Loading(val progress: Float) : LoadingState()
    data object Finished : LoadingState()
}

sealed class WebContent {
    data class Url(val url: String, val additionalHttpHeaders: Map<String, String> = emptyMap()) : WebContent()
    data class Data(
        val data: String,
        val baseUrl: String? = null,
        val encoding: String = "utf-8",
        val mimeType: String? = null,
        val historyUrl: String? = null,
    ) : WebContent()
    data object NavigatorOnly : WebContent()
}

class WebViewState(webContent: WebContent) {
    var lastLoadedUrl: String? by mutableStateOf(null)
    var content: WebContent by mutableStateOf(webContent)
    var loadingState: LoadingState by mutableStateOf(LoadingState.Initializing)
    val isLoading: Boolean get() = loadingState !is LoadingState.Finished
    var pageTitle: String? by mutableStateOf(null)

    internal var webView: WebView? = null

    /** The native web view; it throws until one has been created. */
    val nativeWebView: WebView
        get() = webView ?: error("WebView is not initialized")
}

@Composable
fun rememberWebViewState(url: String, additionalHttpHeaders: Map<String, String> = emptyMap()): WebViewState =
    remember { WebViewState(WebContent.Url(url, additionalHttpHeaders)) }.apply {
        content = WebContent.Url(url, additionalHttpHeaders)
    }

@Composable
fun rememberWebViewStateWithHTMLData(
    data: String,
    baseUrl: String? = null,
    encoding: String = "utf-8",
    mimeType: String? = null,
    historyUrl: String? = null,
): WebViewState =
    remember { WebViewState(WebContent.Data(data, baseUrl, encoding, mimeType, historyUrl)) }.apply {
        content = WebContent.Data(data, baseUrl, encoding, mimeType, historyUrl)
    }
