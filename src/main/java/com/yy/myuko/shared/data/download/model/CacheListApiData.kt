/*
 * Cache listing decoded by kotlinx.serialization; absent keys yield a default caching summary and
 * an empty downloaded-show list.
 */
package com.yy.myuko.shared.data.download.model

import kotlinx.serialization.Serializable

@Serializable
data class CacheListApiData(
    val cachingSummary: CachingSummaryApiData = CachingSummaryApiData(),
    val downloadedShows: List<DownloadedShowApiItem> = emptyList(),
)
