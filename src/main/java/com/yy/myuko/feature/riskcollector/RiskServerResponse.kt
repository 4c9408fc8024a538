/*
 * Carries the server's risk version, the action to take and an optional challenge.
 */
package com.yy.myuko.feature.riskcollector

data class RiskServerResponse(
    private val riskVersion: Long,
    val action: RiskAction,
    val challenge: RiskChallenge?,
)
