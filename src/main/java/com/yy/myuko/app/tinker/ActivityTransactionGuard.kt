package com.yy.myuko.app.tinker

import android.os.Handler
import android.os.Message
import com.yy.myuko.core.platform.logger

/**
 * Guards the main thread's activity transactions: a crash thrown while the framework executes a
 * client transaction (`android.app.servertransaction`, a known ROM fault) is swallowed and handed
 * to the reporter instead of killing the process. Any other crash passes on unchanged.
 */
object ActivityTransactionGuard {
    private val log = logger("ActivityTransactionGuard")

    @Volatile
    private var reporter: ((Throwable) -> Unit)? = null

    @Volatile
    private var installed = false

    fun setReporter(report: (Throwable) -> Unit) {
        reporter = report
    }

    fun isTransactionFault(error: Throwable): Boolean =
        error is RuntimeException && error.stackTrace.any { it.className.startsWith("android.app.servertransaction.") }

    /** Installs once; a later call does nothing. */
    fun install() {
        if (installed) return
        runCatching {
            val activityThread = Class.forName("android.app.ActivityThread")
            val current = activityThread.getMethod("currentActivityThread").invoke(null) ?: return
            val handler = activityThread.getDeclaredField("mH").apply { isAccessible = true }.get(current) as Handler
            val callbackField = Handler::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            val previous = callbackField.get(handler) as Handler.Callback?
            callbackField.set(handler, Handler.Callback { msg: Message ->
                try {
                    if (previous?.handleMessage(msg) == true) return@Callback true
                    handler.handleMessage(msg)
                    true
                } catch (e: RuntimeException) {
                    if (!isTransactionFault(e)) throw e
                    log.w { "activity transaction fault swallowed: ${e::class.java.name}" }
                    reporter?.invoke(e)
                    true
                }
            })
            installed = true
        }.onFailure { log.d { "ActivityTransactionGuard not installed: $it" } }
    }
}
