/*
 * Per-cycle identity inputs; the engine fills in a blank nonce and always resets issuedAtMillis.
 */
package com.yy.myuko.feature.riskcollector

data class RiskCollectContext(
    val appId: String,
    val deviceId: String,
    val platform: String,
    val sdkVersion: String,
    val challengeNonce: String,
    val issuedAtMillis: Long,
    val extra: Map<String, String> = emptyMap()
)
