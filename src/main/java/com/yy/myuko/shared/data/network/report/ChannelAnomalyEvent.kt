package com.yy.myuko.shared.data.network.report

import kotlinx.serialization.Serializable

/**
 * One channel anomaly report: [status] names the kind ([ChannelAnomalyKind]), [reason] the action
 * within it, [module] where it came from. [network] holds the network fields at report time and
 * [extra] the kind's own fields. Stored as JSON while pending, keyed by [id].
 */
@Serializable
data class ChannelAnomalyEvent(
    val id: String,
    val status: String,
    val reason: String,
    val module: String,
    val firstAtMs: Long,
    val lastAtMs: Long,
    val network: Map<String, String> = emptyMap(),
    val extra: Map<String, String> = emptyMap(),
)

/** Wire names of the [ChannelAnomalyEvent.status] kinds. */
object ChannelAnomalyKind {
    const val SERVER_DEGRADED = "server_degraded"
    const val COMPRESS_DAILY = "compress_daily"
    const val COMPRESS_DECOMPRESS_FAIL = "compress_fail"
    const val AD_FIRM_BREAKER = "ad_firm_breaker"
    const val BOOTSTRAP_HANDOFF = "bootstrap_handoff"
}
