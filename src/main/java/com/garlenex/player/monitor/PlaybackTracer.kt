package com.garlenex.player.monitor

import android.util.Log

/**
 * Event trace of one player: keeps the last [capacity] [TraceEntry]s for diagnostics and writes
 * each to the log.
 */
class PlaybackTracer(private val capacity: Int = 500) {
    private val entries = ArrayDeque<TraceEntry>()

    fun log(event: String, detail: String = "") {
        val entry = TraceEntry(event = event, detail = detail)
        synchronized(entries) {
            entries.addLast(entry)
            while (entries.size > capacity) entries.removeFirst()
        }
        Log.d("GarlenexTrace", if (detail.isEmpty()) event else "$event $detail")
    }

    fun snapshot(): List<TraceEntry> = synchronized(entries) { entries.toList() }

    /** The trace as a JSON array of {"t","e","d"} objects. */
    fun dumpJson(): String = snapshot().joinToString(",", "[", "]") { e ->
        """{"t":${e.timestamp},"e":"${escape(e.event)}","d":"${escape(e.detail)}"}"""
    }

    fun clear() = synchronized(entries) { entries.clear() }

    private fun escape(s: String): String = buildString {
        for (c in s) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
    }
}
