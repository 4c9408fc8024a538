/*
 * Bundles a remote exit reason with its detection source, elapsed time and session epoch.
 */
package com.yy.myuko.shared.domain.cast

internal data class CastRemoteExitTelemetry(
    val reason: CastRemoteExitReason,
    val detectionSource: String,
    val elapsedMillis: Long,
    val sessionEpoch: Long,
)
