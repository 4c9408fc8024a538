package com.yy.myuko.feature.riskcollector.capability

/**
 * 带签名的能力任务包。
 */
data class SignedCapabilityBundle(
    val bundle: CapabilityTaskBundle,
    /** 签名（base64）。 */
    val sigB64: String,
    private val algo: String,
)
