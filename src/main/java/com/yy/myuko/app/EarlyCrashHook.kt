package com.yy.myuko.app

import android.content.Context
import java.io.File

/**
 * The earliest crash capture, installed before Tinker and Koin: an uncaught crash is written to
 * `files/early_crash/` with the patch that was loaded, then handed to the previous handler.
 */
object EarlyCrashHook {
    const val DIR = "early_crash"

    @Volatile
    private var installed = false

    /** The loaded patch version, or null when no patch is loaded; read when asked. */
    fun patchLoadedVersionOf(loaded: () -> Boolean, version: () -> String?): String? =
        runCatching { if (loaded()) version().orEmpty() else null }.getOrNull()

    fun record(thread: Thread, error: Throwable, patchVersion: String?, at: Long): String = buildString {
        append("ts=").append(at)
        append(" thread=").append(thread.name)
        append(" patch=").append(patchVersion ?: "none")
        append('\n').append(error.stackTraceToString())
    }

    fun install(base: Context?, patchVersion: () -> String?) {
        if (installed || base == null) return
        installed = true
        val dir = File(base.filesDir, DIR)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // Writing must never hide the crash from the previous handler.
            runCatching {
                val at = System.currentTimeMillis()
                dir.mkdirs()
                File(dir, "$at.txt").writeText(record(thread, error, patchVersion(), at))
            }
            previous?.uncaughtException(thread, error)
        }
    }
}
