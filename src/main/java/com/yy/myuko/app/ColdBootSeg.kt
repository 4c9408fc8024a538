package com.yy.myuko.app

import android.os.SystemClock
import android.util.Log

// Each segment duration is the delta between consecutive laps; the total runs from
// construction to the last lap.
class ColdBootSeg(private val clock: () -> Long = { SystemClock.uptimeMillis() }) {
    private val begin: Long = clock()
    private var last: Long = begin
    private val parts = ArrayList<Pair<String, Long>>(24)

    fun lap(name: String) {
        val now = clock()
        // The first lap measures from construction. Built at 100 with laps "a" at 130 and "b" at
        // 190, this gives a=30 b=60 total_ms=90.
        parts += name to (now - last)
        last = now
    }

    // Before any lap, this prints total_ms=0 and no segments.
    fun line(): String = format(parts, last - begin)

    fun report() {
        // Logging failures are swallowed.
        runCatching { Log.i("StartupExtender", line()) }
    }

    companion object {
        fun format(parts: List<Pair<String, Long>>, total: Long): String = buildString {
            append("cold_boot_seg total_ms=")
            append(total)
            for ((name, ms) in parts) {
                append(' ')
                append(name)
                append('=')
                append(ms)
            }
        }
    }
}
