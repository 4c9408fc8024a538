package com.yy.myuko.feature.encryptionsdk.security

/**
 * One honeypot-business request handled by [HoneypotBusinessHandler].
 */
data class HoneypotBusinessRequest(
    val op: HoneypotBusinessOp,
    val videoId: String,
    val episodeNum: Int,
    val quality: String,
    /**
     * Honeypot-side independent entry flag: when true, honeypot data is served regardless
     * of the current [CrackSignal].
     */
    val decoyEntry : Boolean = false,
)
