/*
 * Serializable request with a required signature and slot code; reason may be omitted.
 */
package com.yy.myuko.shared.data.ad.api

import kotlinx.serialization.Serializable

@Serializable
data class ReportCloseRequest(
    val signature: String,
    val slotCode: String,
    val reason: String? = null,
)
