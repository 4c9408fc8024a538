/*
 * Serializable report of a seconds delta, keyed by session and report IDs; taskCode is optional.
 */
package com.yy.myuko.shared.data.welfare.model

import kotlinx.serialization.Serializable

@Serializable
data class WatchProgressReportRequest(
    val sessionId: String,
    val reportId: String,
    val deltaSeconds: Int,
    val taskCode: String? = null,
)
