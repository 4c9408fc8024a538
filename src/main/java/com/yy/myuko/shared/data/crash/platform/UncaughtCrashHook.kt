package com.yy.myuko.shared.data.crash.platform

import com.yy.myuko.shared.domain.crash.model.UncaughtCrash

/** The start phase the process is in ("provider", "app_onCreate", "koin_ready", "running" ...), as crash reports record it. */
object EarlyCrashPhase {
    @Volatile
    var current: String? = null
}

/** Whether the main crash hook is in place, so the earliest capture can stop holding crashes for it. */
object EarlyCrashHandoff {
    @Volatile
    var mainHookInstalled: Boolean = false
}

/**
 * The process's uncaught-exception hook: hands each uncaught crash to the recorder, then to the
 * handler that was installed before (the system's, which ends the process).
 */
object UncaughtCrashHook {
    @Volatile
    private var installed = false

    fun install(record: (UncaughtCrash) -> Unit) {
        if (installed) return
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        UncaughtHandlerChain.previous = previous
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // Recording must never keep the crash from the previous handler.
            runCatching { record(UncaughtCrash(thread.name, error)) }
            previous?.uncaughtException(thread, error)
        }
    }
}

/** What handles uncaught exceptions now, for exit reports: the default handler and the one it hands on to. */
object UncaughtHandlerChain {
    @Volatile
    internal var previous: Thread.UncaughtExceptionHandler? = null

    fun describe(): String {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        return "default=${current?.javaClass?.name ?: "none"} previous=${previous?.javaClass?.name ?: "none"}"
    }
}
