package com.yy.myuko.feature.encryptionsdk.security

/**
 * `HoneypotBusinessHandler.handle`'s return decision. `Serve` returns four honeypot-level
 * responses (resolveSignature / playUrl / exchangeResponse / exchangeToken); `PassThrough`
 * means this business request is handled by the caller via the real path.
 */
sealed interface HoneypotDecision {
    data class Serve(
        val resolveSignature: String,
        val playUrl: String,
        val exchangeResponseJson: String,
        val exchangeToken: String,
    ) : HoneypotDecision

    data object PassThrough : HoneypotDecision
}
