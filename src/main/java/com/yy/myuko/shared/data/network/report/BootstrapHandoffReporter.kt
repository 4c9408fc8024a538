/*
 * Turns each bootstrap handoff report into a channel anomaly event and passes it to the submit
 * callback. Ids come from the injected clock and a lock-guarded counter. A failure while mapping
 * or submitting is logged and dropped, so report does not throw to its caller.
 */
package com.yy.myuko.shared.data.network.report

import com.yy.myuko.api.secure.bootstrap.BootstrapHandoffReport
import com.yy.myuko.api.secure.bootstrap.BootstrapHandoffSink
import com.yy.myuko.core.platform.logger
import kotlinx.datetime.Clock

/**
 * bootstrap 移交结局的上报：实现 [BootstrapHandoffSink]，把每条 [BootstrapHandoffReport] 映射为
 * [ChannelAnomalyEvent] 后经 [submit] 发出。
 */
class BootstrapHandoffReporter(
    private val submit: (ChannelAnomalyEvent) -> Unit,
    private val appId: String,
    private val networkFields: () -> Map<String, String> = { emptyMap() },
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : BootstrapHandoffSink {
    private val log = logger("BootstrapHandoffReporter")
    private val lock = Any()
    private var sequence = 0

    override fun report(report: BootstrapHandoffReport) {
        runCatching {
            val now = nowMs()
            // Incrementing under the lock gives every report its own sequence, even when reports
            // arrive in the same millisecond.
            val seq = synchronized(lock) { ++sequence }
            submit(report.toAnomaly(now, seq))
            log.i { "bootstrap_handoff queued outcome=${report.outcome} reason=${report.reason}" }
        }.onFailure { log.w(it) { "bootstrap_handoff offer failed outcome=${report.outcome}" } }
    }

    // The outcome becomes the event's reason, so the aggregator merges reports that share an
    // outcome.
    private fun BootstrapHandoffReport.toAnomaly(now: Long, sequence: Int): ChannelAnomalyEvent {
        // id：13 位补零的上报时刻 + "_b" + 5 位补零序号
        val id = "${now.coerceAtLeast(0).toString().padStart(13, '0')}_b${sequence.toString().padStart(5, '0')}"
        // fail_reason and tenant are put last, so they override report fields with those names.
        val extra = buildMap {
            putAll(fields)
            put("fail_reason", reason)
            put("tenant", appId)
        }
        return ChannelAnomalyEvent(
            id = id, status = ChannelAnomalyKind.BOOTSTRAP_HANDOFF, reason = outcome, module = "net.bootstrap",
            firstAtMs = now, lastAtMs = now,
            network = runCatching { networkFields() }.getOrDefault(emptyMap()),
            extra = extra,
        )
    }
}
