// Stand-in for the asynchronous WebView start-up API of androidx.webkit (WebViewCompat.startUpWebView,
// WebViewStartUpConfig, WebViewStartUpResult, WebViewStartupException, WebViewOutcomeReceiver; Android
// only). This host has no WebView provider to load: start-up completes at once on the config's executor.
package androidx.webkit

import android.content.Context
import java.util.concurrent.Executor

object WebViewCompat {
    annotation class ExperimentalAsyncStartUp

    @JvmStatic
    fun startUpWebView(
        context: Context,
        config: WebViewStartUpConfig,
        callback: WebViewOutcomeReceiver<WebViewStartUpResult, WebViewStartupException>,
    ) = config.executor.execute { callback.onResult(WebViewStartUpResult(0L)) }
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
