/*
 * Carries the details of one ad SDK error, including its phase and placement.
 */
package com.yy.myuko.shared.domain.ad

data class AdSdkErrorDiagnostic(
    val phase: AdSdkErrorPhase,
    val name: String,
    val code: Int,
    val message: String,
    val placementId: String,
    val rawAdnMessages: String,
)
