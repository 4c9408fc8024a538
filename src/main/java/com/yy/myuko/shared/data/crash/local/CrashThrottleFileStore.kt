/*
 * Persists the crash-upload throttle table as pipe-separated text, one entry per line, in the
 * given directory. load parses each line, drops malformed ones, and returns an empty map when the
 * file is absent or reading throws. save writes the whole map to a temporary file, then moves it
 * onto the real file, logging and swallowing any failure.
 */
package com.yy.myuko.shared.data.crash.local

import co.touchlab.kermit.Logger

import com.yy.myuko.core.io.createDirectories
import com.yy.myuko.core.io.exists
import com.yy.myuko.core.io.moveTo
import com.yy.myuko.core.io.readText
import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.io.writeText
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.crash.CrashThrottleEntry
import com.yy.myuko.shared.domain.crash.CrashThrottleStore

import com.yy.myuko.core.io.SystemPath

internal class CrashThrottleFileStore(
    private val directory: SystemPath,
) : CrashThrottleStore {
    override suspend fun load(): Map<String, CrashThrottleEntry> {
        return try {
            val path = directory.resolve("upload-throttle.txt")
            if (!path.exists()) return emptyMap()
            path.readText().lineSequence().mapNotNull(::parseLine).toMap()
        } catch (error: Throwable) {
            logger.w { "崩溃限流表读取失败，按空表: $error" }
            emptyMap()
        }
    }

    override suspend fun save(entries: Map<String, CrashThrottleEntry>) {
        try {
            directory.createDirectories()
            val temp = directory.resolve("upload-throttle.txt.tmp")
            temp.writeText(
                entries.entries.joinToString("\n") { (key, entry) ->
                    // 类型非空才写第四段
                    val type = entry.eventType?.let { "|$it" } ?: ""
                    "$key|${entry.lastReportedAt}|${entry.suppressed}$type"
                },
            )
            // The real file is only touched by this move, after the complete text has been written
            // to the temporary file.
            temp.moveTo(directory.resolve("upload-throttle.txt"))
        } catch (error: Throwable) {
            logger.w { "崩溃限流表写回失败: $error" }
        }
    }

    private fun parseLine(line: String): Pair<String, CrashThrottleEntry>? {
        val segments = line.split('|')
        // 三段或四段（第四段为类型）；其余形状视为损坏，整行丢弃
        if (segments.size != 3 && segments.size != 4) return null
        val lastReportedAt = segments[1].toLongOrNull() ?: return null
        // A non-numeric or negative suppressed count rejects the whole line, as does a non-numeric
        // timestamp.
        val suppressed = segments[2].toIntOrNull()?.takeIf { it >= 0 } ?: return null
        // A blank fourth segment becomes a null eventType.
        val eventType = segments.getOrNull(3)?.takeIf { it.isNotBlank() }
        val key = segments[0].takeIf { it.isNotBlank() } ?: return null
        return key to CrashThrottleEntry(lastReportedAt, suppressed, eventType)
    }

    private companion object {
        private val logger: Logger = logger("CrashThrottle")
    }
}
