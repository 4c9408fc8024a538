package com.yy.myuko.shared.data.diag

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.core.io.appendText
import com.yy.myuko.core.io.createDirectories
import com.yy.myuko.core.io.exists
import com.yy.myuko.core.io.length
import com.yy.myuko.core.io.readText
import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.io.writeText
import kotlin.concurrent.thread

/** Installs the diagnostics ring log: every log line also goes, redacted, to a [RingLog]. */
object DiagLog {
    /** Installs the ring log over files in [dir] (memory only when null) and returns it. */
    fun install(dir: SystemPath?): RingLog {
        DiagHub.ringLog?.let { return it }
        val store = dir?.let { FileRingLogStore(it) }
        lateinit var ring: RingLog
        ring = RingLog(
            store = store,
            onBatchReady = { flushInBackground(ring) },
        )
        DiagHub.ringLog = ring
        Logger.addLogWriter(RingLogWriter(ring))
        if (store != null) {
            thread(name = "diag-ring-probe", isDaemon = true) {
                ring.markFileProbed(runCatching { store.probe() }.getOrDefault(false))
            }
        }
        return ring
    }

    private fun flushInBackground(ring: RingLog) {
        runCatching { thread(name = "diag-ring-flush", isDaemon = true) { ring.flush() } }
    }
}

/** Hands each log line to [ring]. */
private class RingLogWriter(private val ring: RingLog) : LogWriter() {
    override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
        ring.append(severity, tag, message, throwable)
    }
}

/**
 * [RingLogStore] in two files that take turns: lines go to `ring-0.log` until it reaches
 * [maxBytes], then the older file is dropped and writing goes on in a new one.
 */
internal class FileRingLogStore(
    private val dir: SystemPath,
    private val maxBytes: Long = 512L * 1024L,
) : RingLogStore {
    private val current get() = dir.resolve("ring-0.log")
    private val previous get() = dir.resolve("ring-1.log")

    /** Whether the directory can be written. */
    fun probe(): Boolean {
        dir.createDirectories()
        val probe = dir.resolve(".probe")
        probe.writeText("ok")
        return probe.readText() == "ok"
    }

    @Synchronized
    override fun append(lines: List<String>) {
        if (lines.isEmpty()) return
        dir.createDirectories()
        if (current.exists() && current.length() >= maxBytes) {
            previous.writeText(current.readText())
            current.writeText("")
        }
        current.appendText(lines.joinToString(separator = "\n", postfix = "\n"))
    }

    @Synchronized
    override fun readAll(): String? {
        val old = if (previous.exists()) previous.readText() else ""
        val now = if (current.exists()) current.readText() else ""
        return (old + now).ifEmpty { null }
    }
}
