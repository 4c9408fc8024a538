// Stand-in for the asynchronous WebView start-up API of androidx.webkit (WebViewCompat.startUpWebView,
// WebViewStartUpConfig, WebViewStartUpResult, WebViewStartupException, WebViewOutcomeReceiver; Android
// only). This host has no WebView provider to load: start-up completes at once on the config's executor.
// Also the web message listener and document-start script API (addWebMessageListener,
// addDocumentStartJavaScript, WebMessageCompat, JavaScriptReplyProxy, ScriptHandler): as
// WebViewFeature reports neither feature supported, each call throws UnsupportedOperationException,
// as androidx.webkit does on a WebView without the feature.
package androidx.webkit

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import java.util.concurrent.Executor

object WebViewCompat {
    annotation class ExperimentalAsyncStartUp

    @JvmStatic
    fun startUpWebView(
        context: Context,
        config: WebViewStartUpConfig,
        callback: WebViewOutcomeReceiver<WebViewStartUpResult, WebViewStartupException>,
    ) = config.executor.execute { callback.onResult(WebViewStartUpResult(0L)) }

    @JvmStatic
    fun addWebMessageListener(
        webView: WebView,
        jsObjectName: String,
        allowedOriginRules: Set<String>,
        listener: WebMessageListener,
    ): Unit = throw UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK")

    @JvmStatic
    fun removeWebMessageListener(webView: WebView, jsObjectName: String): Unit =
        throw UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK")

    @JvmStatic
    fun addDocumentStartJavaScript(
        webView: WebView,
        script: String,
        allowedOriginRules: Set<String>,
    ): ScriptHandler = throw UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK")

    fun interface WebMessageListener {
        fun onPostMessage(
            view: WebView,
            message: WebMessageCompat,
            sourceOrigin: Uri,
            isMainFrame: Boolean,
            replyProxy: JavaScriptReplyProxy,
        )
    }
}

class WebMessageCompat(val data: String?)

abstract class JavaScriptReplyProxy {
    abstract fun postMessage(message: String)
}

interface ScriptHandler {
    fun remove()
}

class WebViewStartUpConfig private constructor(val executor: Executor) {
    class Builder(private val executor: Executor) {
        fun setShouldRunUiThreadStartUpTasks(shouldRun: Boolean) = this
        fun build() = WebViewStartUpConfig(executor)
    }
}

class WebViewStartUpResult(val totalTimeInUiThreadMillis: Long?)

class WebViewStartupException : Exception()

interface WebViewOutcomeReceiver<T, E : Throwable> {
    fun onResult(result: T)
    fun onError(error: E)
}
