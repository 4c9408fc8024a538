/*
 * Serializable caching summary with active and waiting counts and total progress; each field
 * decodes as zero when absent.
 */
package com.yy.myuko.shared.data.download.model

import kotlinx.serialization.Serializable

@Serializable
data class CachingSummaryApiData(
    val activeCount: Int = 0,
    val waitingCount: Int = 0,
    val totalProgress: Float = 0f
)
