/*
 * Response facts that hijackFailureOf formats into a Protocol failure message.
 */
package com.yy.myuko.component.ktor.addressing

data class HijackEvidence(
    val statusCode: Int,
    val contentType: String?,
    val locationHost: String?,
    val reason: String,
)
