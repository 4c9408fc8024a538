/*
 * Holds one collection run: which script version ran, device and challenge context, collection
 * time, script and secure signal maps, and errors.
 */
package com.yy.myuko.feature.riskcollector

data class RiskReport(
    val scriptId: String,
    val scriptVersion: Long,
    private val appId: String,
    private val deviceId: String,
    val platform: String,
    val sdkVersion: String,
    val challengeNonce: String,
    val collectedAtMillis: Long,
    val scriptSignals: Map<String, String>,
    val secureSignals: Map<String, String>,
    val collectErrors: List<String>,
)
