package com.yy.myuko.shared.data.crash.exitinfo

import co.touchlab.kermit.Severity
import com.yy.myuko.core.platform.logger
import kotlin.math.abs

/**
 * Decorates an [ExitInfoSource] with the **in-process native-crash** records supplied by [crashes].
 *
 * Routing:
 * - For each system [ExitRecord] with `reason == 5` (signaled), find an in-process crash in the
 *   **same pid within ±[windowMs]** → attach its summary. One-to-one (already-taken crashes can't double-match).
 * - In-process crashes with **no matching system exit** → **synthesized** ExitRecord
 *   `(reason=5, processName="<mainProcess>[:<sub>]", description="in_process_sigaction", timestamp=timeMs, pid)`
 *   carrying the in-process summary.
 */
internal class InProcessNativeCrashSource(
    private val delegate: ExitInfoSource,
    /** Re-evaluated each [recentExits] call so crashes landed since the last call are visible. */
    private val crashes: () -> List<InProcessNativeCrash>,
    /** Main-process name; sub-process rows get `"$mainProcessName:$subProcess"`. */
    private val mainProcessName: String,
    /** Max ms gap between an in-process crash and a system exit to count as the same event. */
    private val windowMs: Long = 5_000L,
) : ExitInfoSource {

    private val logger = logger("InProcessNativeCrash")

    override fun recentExits(): List<ExitRecord> {
        val base = delegate.recentExits()
        // If reading crashes fails, the failure is logged and the system exits are still returned
        // unchanged.
        val all = runCatching { crashes() }.getOrElse {
            if (logger.config.minSeverity <= Severity.Warn)
                logger.processLog(Severity.Warn, logger.tag, null, "in_process native crash read failed ${it::class.simpleName}")
            emptyList()
        }
        if (all.isEmpty()) return base

        val remaining = all.toMutableList()

        // 1) Enrich existing signaled (reason 5) rows with a matching in-process summary (one-to-one by pid ±window).
        val merged = base.map { record ->
            if (record.reason != 5) return@map record
            // The first remaining crash in list order wins. The window is inclusive in both
            // directions: an exit at 10_000 matches a crash at 14_500 with the default 5_000.
            val hit = remaining.firstOrNull { it.pid == record.pid && abs(it.timeMs - record.timestamp) <= windowMs }
                ?: return@map record
            // Removing the hit keeps matching one-to-one, so a later reason-5 row with the same
            // pid cannot reuse it.
            remaining.remove(hit)
            record.copy(inProcessNative = hit.toSummary())
        }

        // 2) Synthesize rows for in-process crashes without a matching system exit.
        val synthetic = remaining.map { crash ->
            val processName = crash.subProcess?.let { "$mainProcessName:$it" } ?: mainProcessName
            // status holds the signal number; importance, pss and rss are 0 because no system exit
            // data exists.
            ExitRecord(
                pid = crash.pid,
                processName = processName,
                reason = 5,
                status = crash.signal,
                description = "in_process_sigaction",
                timestamp = crash.timeMs,
                importance = 0,
                pss = 0L, rss = 0L,
                inProcessNative = crash.toSummary(),
            )
        }

        if (logger.config.minSeverity <= Severity.Info)
            logger.processLog(Severity.Info, logger.tag, null, "in_process native crash merged=${all.size - remaining.size} synthetic=${synthetic.size}")
        // Synthetic rows are appended after all system rows, not merged by timestamp.
        return merged + synthetic
    }
}
