// Stand-in for com.multiplatform.webview.web.WebViewNavigator (compose-webview-multiplatform): commands to a web view;
// a command reaches the native view only once one is attached, and JavaScript answers come from that view.
package com.multiplatform.webview.web

import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope

class WebViewNavigator(val coroutineScope: CoroutineScope) {
    internal var webView: WebView? = null

    /**
     * Read straight from the view, so these are not Compose state and a change does not recompose
     * their readers, unlike the library, where they are state that the web view client updates.
     */
    val canGoBack: Boolean get() = webView?.canGoBack() ?: false
    val canGoForward: Boolean get() = webView?.canGoForward() ?: false

    fun evaluateJavaScript(script: String, callback: ((String) -> Unit)? = null) {
        webView?.evaluateJavascript(script) { result -> callback?.invoke(result) }
    }

    fun loadUrl(url: String, additionalHttpHeaders: Map<String, String> = emptyMap()) {
        webView?.loadUrl(url, additionalHttpHeaders)
    }

    fun loadHtml(html: String, baseUrl: String? = null, mimeType: String? = "text/html", encoding: String? = "utf-8", historyUrl: String? = null) {
        webView?.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, historyUrl)
    }

    fun navigateBack() {
        webView?.goBack()
    }

    fun navigateForward() {
        webView?.goForward()
    }

    fun reload() {
        webView?.reload()
    }

    fun stopLoading() {
        webView?.stopLoading()
    }
}

@Composable
fun rememberWebViewNavigator(): WebViewNavigator {
    val scope = rememberCoroutineScope()
    return remember(scope) { WebViewNavigator(scope) }
}
