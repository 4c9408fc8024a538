/*
 * Outcome of one engine cycle; hasChallenge is true only when a response arrived carrying a
 * challenge.
 */
package com.yy.myuko.feature.riskcollector

data class RiskCycleResult(
    val report: RiskReport,
    val response: RiskServerResponse?,
    val uploadFailed: Boolean,
    val errors: List<String>
) {
    val hasChallenge: Boolean
        get() = response?.challenge != null
}
