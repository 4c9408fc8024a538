/*
 * Resolves a loopback origin for a native library. It loads the library, checks whether its local
 * socket is already listening, logs the timings, and returns a fixed origin string. If the socket
 * is not listening yet, the origin is still returned right away, and a daemon thread waits for
 * readiness and logs the result. The process label is recorded on the first call.
 */
package com.yy.myuko.component.ktor.addressing

import android.app.Application
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.File

/**
 * On API 28 and above the name comes from the platform. Below that it is the first NUL-separated
 * field of /proc/self/cmdline. Any exception or a blank name yields null.
 */
private fun currentProcessName(): String? = try {
    if (Build.VERSION.SDK_INT >= 28) {
        Application.getProcessName()
    } else {
        File("/proc/self/cmdline").readText().trimEnd('\u0000').substringBefore('\u0000')
    }
} catch (e: Throwable) {
    null
}.takeUnless { it.isNullOrBlank() }

internal fun mmtlsLoopbackOrigin(libName: String): String? {
    val onMain = Looper.myLooper() == Looper.getMainLooper()
    val t0 = SystemClock.uptimeMillis()
    // The label is filled in only while ProcessMarks.process is still "?", so later calls keep the
    // first value.
    if (ProcessMarks.process == "?") ProcessMarks.process = ProcessMarks.processLabel(currentProcessName())
    // If the library fails to load, null is returned, so no origin is used.
    if (!ensureGarlenexLoaded(libName)) {
        Log.i("StartupExtender", "mmtls_origin result=load_failed main=$onMain")
        return null
    }
    val t1 = SystemClock.uptimeMillis()
    val listening = GarlenexLocalSocket.isListening()
    Log.i(
        "StartupExtender",
        "mmtls_origin carrier=uds load_ms=${t1 - t0} probe_ms=${SystemClock.uptimeMillis() - t1} " +
            "result=${if (listening) "ready" else "pending"} path_ok=${GarlenexLocalSocket.path() != null} " +
            "main=$onMain since_start_ms=${sinceProcessStartMs()}",
    )
    // The caller is never blocked while the socket gets ready, because readiness is tracked on
    // another thread.
    if (!listening) startReadyWatcher(t1)
    return "http://zq-local.invalid"
}

private fun sinceProcessStartMs(): Long =
    SystemClock.uptimeMillis() - android.os.Process.getStartUptimeMillis()

/**
 * If the thread cannot start, this is only logged, and origin resolution is unaffected.
 */
private fun startReadyWatcher(loadMs: Long) {
    try {
        Thread({ awaitReadyAndLog(loadMs) }, "mmtls-uds-ready")
            .apply { isDaemon = true }
            .start()
    } catch (t: Throwable) {
        Log.w("StartupExtender", "mmtls_origin_late not started: ${t.javaClass.simpleName}")
    }
}

private fun awaitReadyAndLog(loadMs: Long) {
    try {
        // ready_ms is measured from the post-load time: with t1=1000 and readiness seen at 1250,
        // it is 250. Timeout and interrupt report -1.
        val (result, readyMs, rounds) = when (
            val wait = GarlenexLocalCarrier.awaitListening(
                GarlenexLocalSocket::isListening,
                SystemClock::uptimeMillis,
                ::sleepOrInterrupt,
            )
        ) {
            is GarlenexLocalCarrier.ListenWait.Ready ->
                Triple("ready", SystemClock.uptimeMillis() - loadMs, wait.rounds)
            is GarlenexLocalCarrier.ListenWait.TimedOut -> Triple("timeout", -1L, wait.rounds)
            GarlenexLocalCarrier.ListenWait.Interrupted -> Triple("interrupted", -1L, -1)
        }
        Log.i("StartupExtender", "mmtls_origin_late carrier=uds result=$result ready_ms=$readyMs rounds=$rounds main=false")
        ProcessMarks.mark("mmtls_origin_late result=$result ready_ms=$readyMs rounds=$rounds")
    } catch (t: Throwable) {
        Log.w("StartupExtender", "mmtls_origin_late failed: ${t.javaClass.simpleName}")
    }
}

/**
 * After an interrupt it restores the interrupt flag and returns false, so the wait loop can stop.
 */
private fun sleepOrInterrupt(millis: Long): Boolean =
    try {
        Thread.sleep(millis)
        true
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        false
    }
