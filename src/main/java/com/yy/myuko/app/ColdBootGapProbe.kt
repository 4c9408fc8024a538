/*
 * Installs a main-looper message printer after a cold start and pairs each dispatch line with the
 * next printed line to time messages, counting them, summing busy time and keeping up to ten slow
 * ones. finish, called by an activity or by the 3 s timer, detaches the printer unless
 * BgTraceHook.hooked is true, logs one line built by format, and clears the per-message state.
 */
package com.yy.myuko.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.yy.myuko.application.perf.BgTraceHook

// Times main-looper messages after a cold start and logs a one-line summary.
object ColdBootGapProbe {
    private var active = false
    private var startAt = 0L
    private var msgBegin = 0L
    private var msgName: String? = null
    private var msgs = 0
    private var busy = 0L
    /**
     * Entries are (duration ms, cleaned name), kept in arrival order and capped at ten.
     */
    private val slow = ArrayList<Pair<Long, String>>()

    private fun onLine(line: String) {
        if (!active) return
        val t = SystemClock.uptimeMillis()
        // Any line without this prefix is treated as the end of the open message.
        if (line.startsWith(">>>>> Dispatching to ")) {
            msgBegin = t
            msgName = line
            return
        }
        // An end line with no recorded begin, such as one for a message already running when
        // logging started, is ignored.
        val begin = msgName ?: return
        val dt = t - msgBegin
        msgs++
        busy += dt
        // Example: a 12 ms message adds to busy and joins slow while fewer than ten are kept; a 7
        // ms message only adds to busy.
        if (dt >= 8L && slow.size < 10) slow.add(dt to messageName(begin))
        msgName = null
    }

    // Runs once per process; finishes by itself after 3 s.
    fun start(hasBaseline: Boolean) {
        // startAt stays nonzero after finish, so the probe never restarts within the process.
        if (!hasBaseline || active || startAt != 0L) return
        runCatching {
            val main = Looper.getMainLooper()
            startAt = SystemClock.uptimeMillis()
            active = true
            // This replaces any printer already set on the main looper.
            main.setMessageLogging { onLine(it) }
            Handler(main).postDelayed({ finish("cap") }, 3_000L)
        }
    }

    fun finish(reason: String = "activity") {
        if (!active) return
        active = false
        val end = SystemClock.uptimeMillis()
        val hooked = BgTraceHook.hooked
        // When hooked, the printer stays attached, but onLine returns early because active is now
        // false.
        if (!hooked) runCatching { Looper.getMainLooper().setMessageLogging(null) }
        // A message still running at finish is reported as cur and is not counted in msgs or busy.
        val cur = msgName?.let { end - msgBegin to messageName(it) }
        runCatching {
            Log.i("StartupExtender", format(reason, end - startAt, msgs, busy, cur, slow))
        }
        slow.clear()
        msgName = null
    }

    fun format(
        reason: String,
        gap: Long,
        msgs: Int,
        busy: Long,
        cur: Pair<Long, String>?,
        slow: List<Pair<Long, String>>,
    ): String = buildString {
        append("cold_boot_gap reason=")
        append(reason)
        append(" gap_ms=")
        append(gap)
        append(" msgs=")
        append(msgs)
        append(" busy_ms=")
        append(busy)
        append(" cur_ms=")
        append(cur?.first ?: 0L)
        append(" slow=")
        append(slow.joinToString("|") { "${it.first}:${it.second}" })
        if (cur != null) {
            append(" cur=")
            append(cur.second)
        }
    }

    /**
     * Hex ids in braces or after @ are removed and whitespace collapsed, so repeated messages to
     * the same target produce the same name.
     */
    fun messageName(line: String): String =
        line
            .removePrefix(">>>>> Dispatching to ")
            .replace(Regex("\\{[0-9a-f]+\\}"), "")
            .replace(Regex("@[0-9a-f]+"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(120)
}
