package com.yy.myuko.component.ktor.addressing.rdic

import co.touchlab.kermit.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Quality class of one settled RDIC call.
 */
internal enum class RdicQuality { GOOD, POOR, NEUTRAL }

/**
 * Pure classifier — unit-testable without a device.
 *
 * POOR: no answer at all, an L4 failure (structured reason, or a 5xx with the
 * `L4 ` body prefix), or a call that took > 3000 ms.
 * GOOD: a 2xx under the latency ceiling.
 * NEUTRAL: everything else — dormant 503s, calls never sent to the core and
 * other statuses.
 */
internal fun rdicQualityOf(response: RdicResponse?, ms: Long): RdicQuality {
    if (response == null) return RdicQuality.POOR
    // A dormant 503 is not a quality signal.
    if (response.status == 503 && DORMANT_MARKERS.any { response.body.contains(it, ignoreCase = true) }) {
        return RdicQuality.NEUTRAL
    }
    // Calls never sent to the core are NEUTRAL even if slow or carrying an L4 body.
    if (!response.sentToCore) return RdicQuality.NEUTRAL
    l4FailureReason(response.status, response.body)?.let { return RdicQuality.POOR }
    // A 5xx with an `L4 ` body was produced locally, not by the core.
    if (response.status >= 500 && response.body.startsWith("L4 ")) return RdicQuality.POOR
    // Exactly 3000 ms is not POOR. A 200 in 3001 ms is POOR, in 2500 ms GOOD; a fast 404 is
    // NEUTRAL.
    if (ms > 3_000L) return RdicQuality.POOR
    if (response.status in 200..299) return RdicQuality.GOOD
    return RdicQuality.NEUTRAL
}

/**
 * Tracks whether RDIC calls are in a POOR streak and logs only on quality
 * edges; steady POOR/GOOD streaks stay silent.
 */
object RdicLinkQuality {
    private val degraded = MutableStateFlow(false)

    /** Number of POOR→GOOD recoveries. */
    private val recoveries = MutableStateFlow(0L)

    /** Are we currently inside a POOR streak? */
    private val isDegraded: StateFlow<Boolean> = degraded.asStateFlow()

    /** How many POOR→GOOD recoveries this process has seen. */
    val recoveryCount: StateFlow<Long> = recoveries.asStateFlow()

    /**
     * Classify one settled RDIC call and react on quality edges. [ms] is the
     * end-to-end duration of the call ([rdicQualityOf] doc).
     */
    internal fun observe(op: String, response: RdicResponse?, ms: Long, log: (String) -> Unit = { Logger.i(it) }) {
        when (rdicQualityOf(response, ms)) {
            // compareAndSet logs only the first POOR of a streak, once even under concurrent
            // callers.
            RdicQuality.POOR -> if (degraded.compareAndSet(false, true)) {
                log("rdic_quality_degraded op=$op ms=$ms status=${response?.status ?: "none"}")
            }

            // GOOD outside a streak changes nothing, so only real POOR→GOOD edges count.
            RdicQuality.GOOD -> if (degraded.compareAndSet(true, false)) {
                recoveries.update { it + 1L }
                log("rdic_quality_recovered op=$op ms=$ms count=${recoveries.value}")
            }

            // NEUTRAL keeps the streak, so POOR, NEUTRAL, GOOD still counts as one recovery.
            RdicQuality.NEUTRAL -> Unit
        }
    }
}
