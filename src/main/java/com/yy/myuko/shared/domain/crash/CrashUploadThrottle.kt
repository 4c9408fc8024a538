package com.yy.myuko.shared.domain.crash

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.domain.crash.model.CrashReport
import com.yy.myuko.shared.domain.crash.model.crashFingerprint

/**
 * Holds back reports whose fingerprint was already sent within its event type's window, and
 * counts them; the next report of that fingerprint sent carries the count. Windows come from the
 * client config key `crash.throttle.<eventType>.windowMin` (minutes; 0 turns the throttle off for
 * the type), else [DEFAULT_WINDOW_MINUTES].
 */
class CrashUploadThrottle(
    private val store: CrashThrottleStore,
    private val configSource: CrashThrottleConfigSource?,
    private val nowMillis: () -> Long = ::currentTimeMillis,
) {
    sealed interface Decision {
        data object Suppress : Decision

        /** Send; [repeat] reports of [key] were held back since the last one sent. */
        data class Upload(val key: String, val repeat: Int) : Decision
    }

    /** One upload run: reads the entries at [open], writes them back at [close]. */
    suspend fun open(): Round = Round(
        entries = store.load().toMutableMap(),
        configs = runCatching { configSource?.configs() }.getOrNull().orEmpty(),
    )

    inner class Round internal constructor(
        private val entries: MutableMap<String, CrashThrottleEntry>,
        private val configs: Map<String, String>,
    ) {
        private var changed = false

        fun windowMinutes(eventType: String?): Long =
            configs["crash.throttle.${eventType ?: "java_crash"}.windowMin"]?.trim()?.toLongOrNull()
                ?.coerceAtLeast(0L)
                ?: DEFAULT_WINDOW_MINUTES

        fun decide(report: CrashReport): Decision {
            val key = crashFingerprint(report)
            val entry = entries[key]
            val window = windowMinutes(report.eventType) * 60_000L
            if (entry != null && window > 0 && nowMillis() - entry.lastReportedAt in 0 until window) {
                entries[key] = entry.copy(suppressed = entry.suppressed + 1)
                changed = true
                return Decision.Suppress
            }
            return Decision.Upload(key, entry?.suppressed ?: 0)
        }

        /** [report] was sent (or dropped) under [upload]: its window starts now and its count resets. */
        fun reported(upload: Decision.Upload, report: CrashReport) {
            entries[upload.key] = CrashThrottleEntry(nowMillis(), 0, report.eventType)
            changed = true
        }

        suspend fun close() {
            if (changed) store.save(entries.toMap())
        }
    }

    companion object {
        const val DEFAULT_WINDOW_MINUTES = 60L
    }
}
