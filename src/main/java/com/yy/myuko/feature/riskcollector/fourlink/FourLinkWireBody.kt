package com.yy.myuko.feature.riskcollector.fourlink

/**
 * 四链路 payload 的 "wire 形状"。
 */
data class FourLinkWireBody(
    val nonce: String,
    val riskVersion: Long,
    val collected: Map<String, String>,
    val secureEnv: FourLinkSecureEnv,
    val source: String,
    val reportSig: String,
)
