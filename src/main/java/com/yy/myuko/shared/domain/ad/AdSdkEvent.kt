/*
 * Pairs an ad event type and duration with optional error details.
 */
package com.yy.myuko.shared.domain.ad

data class AdSdkEvent(
    val type: AdEventType,
    val durationMs: Int,
    val errorDiagnostic: AdSdkErrorDiagnostic?,
)
