/*
 * Bundles slot code, signature, nonce and an optional playback diagnostic session id.
 */
package com.yy.myuko.shared.domain.ad

data class AdSdkEventContext(
    val slotCode: String,
    val signature: String,
    val nonce: String,
    val playbackDiagnosticSessionId: String?,
)
