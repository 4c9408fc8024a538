/*
 * Turns each ad firm-breaker report into a channel anomaly event and passes it to the submit
 * callback. Events are numbered by a lock-guarded counter and stamped by the injected clock. Any
 * failure while mapping or submitting is logged and swallowed, so report does not throw to its
 * caller.
 */
package com.yy.myuko.shared.data.network.report

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.advertising.AdFirmBreakerReport
import com.yy.myuko.feature.advertising.AdFirmBreakerSink
import kotlinx.datetime.Clock

/**
 * 广告 firm breaker 的开/关上报：实现 [AdFirmBreakerSink]，把每条 [AdFirmBreakerReport] 映射为
 * [ChannelAnomalyEvent] 后经 [submit] 发出。
 */
class AdFirmBreakerReporter(
    private val submit: (ChannelAnomalyEvent) -> Unit,
    private val appId: String,
    private val networkFields: () -> Map<String, String> = { emptyMap() },
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : AdFirmBreakerSink {
    private val log = logger("AdFirmBreakerReporter")
    private val lock = Any()
    private var sequence = 0

    override fun report(report: AdFirmBreakerReport) {
        runCatching {
            val now = nowMs()
            // The counter only grows, so two reports in the same millisecond still get different
            // ids.
            val seq = synchronized(lock) { ++sequence }
            submit(report.toAnomaly(now, seq))
            log.i { "ad_firm_breaker queued action=${report.action} reason=${report.reason}" }
        }.onFailure { log.w(it) { "ad_firm_breaker offer failed action=${report.action}" } }
    }

    // The action becomes the event's reason, so the aggregator merges reports that share an
    // action.
    private fun AdFirmBreakerReport.toAnomaly(now: Long, sequence: Int): ChannelAnomalyEvent {
        // id：13 位补零的上报时刻 + "_f" + 5 位补零序号
        val id = "${now.coerceAtLeast(0).toString().padStart(13, '0')}_f${sequence.toString().padStart(5, '0')}"
        // Later puts win, so fail_reason, hit_loads and tenant replace any report fields with the
        // same names.
        val extra = buildMap {
            putAll(fields)
            put("fail_reason", reason)
            put("hit_loads", hitLoads.toString())
            put("tenant", appId)
        }
        return ChannelAnomalyEvent(
            id = id, status = ChannelAnomalyKind.AD_FIRM_BREAKER, reason = action, module = "ad.firm_breaker",
            firstAtMs = now, lastAtMs = now,
            network = runCatching { networkFields() }.getOrDefault(emptyMap()),
            extra = extra,
        )
    }
}
