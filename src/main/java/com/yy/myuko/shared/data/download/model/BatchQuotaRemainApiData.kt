/*
 * Batch download quota decoded by kotlinx.serialization; any absent key falls back to zero counts
 * and unlimited false.
 */
package com.yy.myuko.shared.data.download.model

import kotlinx.serialization.Serializable

@Serializable
data class BatchQuotaRemainApiData(
    val daily: Int = 0,
    val permanent: Int = 0,
    val total: Int = 0,
    val unlimited: Boolean = false,
)
