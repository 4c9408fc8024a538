/*
 * Starts WebView initialization asynchronously through the AndroidX start-up API and passes the
 * outcome to a callback. Background start-up work runs on the IO dispatcher through a wrapping
 * executor that logs failures instead of propagating them. Both the success and error results are
 * reposted to the main looper, so onDone always runs on the main thread.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.notice

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.OptIn
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewOutcomeReceiver
import androidx.webkit.WebViewStartUpConfig
import androidx.webkit.WebViewStartUpResult
import androidx.webkit.WebViewStartupException
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

/**
 * [NoticeWebViewStartUp] backed by AndroidX's asynchronous WebView start-up API.
 * Reports the result on the main thread.
 */
@OptIn(WebViewCompat.ExperimentalAsyncStartUp::class)
internal object CompatNoticeWebViewStartUp : NoticeWebViewStartUp {
    private val executor: Executor = Executor { runnable ->
        Dispatchers.IO.asExecutor().execute {
            // Catching here keeps an exception from a start-up task from escaping on the IO worker
            // thread; only the exception's class name is logged.
            val error = runCatching { runnable.run() }.exceptionOrNull()
            if (error != null) {
                noticePrewarmLog.w { "NoticeWebViewPrewarm event=startup_error where=background reason=${error::class.simpleName}" }
            }
        }
    }

    override fun start(
        context: Context,
        shouldRunUiThreadStartUpTasks: Boolean,
        onDone: (success: Boolean, uiThreadTimeMillis: Long) -> Unit
    ) {
        val config =
            WebViewStartUpConfig.Builder(executor)
                .setShouldRunUiThreadStartUpTasks(shouldRunUiThreadStartUpTasks)
                .build()

        val mainHandler = Handler(Looper.getMainLooper())
        // Start-up is given the application context rather than, for example, an Activity, and
        // falls back to the passed context when that is null.
        val applicationContext = context.applicationContext ?: context
        WebViewCompat.startUpWebView(
            applicationContext,
            config,
            object : WebViewOutcomeReceiver<WebViewStartUpResult, WebViewStartupException> {
                override fun onResult(result: WebViewStartUpResult) {
                    // If reading the UI-thread time throws, -1 is reported, the same value onError
                    // uses, so callers can get success with an unknown duration.
                    val ms = runCatching { result.totalTimeInUiThreadMillis }.getOrNull() ?: -1L
                    mainHandler.post { onDone(true, ms) }
                }

                override fun onError(error: WebViewStartupException) {
                    // The exception detail is dropped here; callers receive only false and -1.
                    mainHandler.post { onDone(false, -1L) }
                }
            },
        )
    }
}
