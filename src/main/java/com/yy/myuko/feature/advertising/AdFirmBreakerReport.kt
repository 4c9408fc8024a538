/*
 * Immutable breaker report: action, reason, hit load count and extra string fields.
 */
package com.yy.myuko.feature.advertising

data class AdFirmBreakerReport(
    val action: String,
    val reason: String,
    val hitLoads: Int,
    val fields: Map<String, String>,
)
