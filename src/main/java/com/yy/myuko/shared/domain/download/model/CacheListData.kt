/*
 * Pairs a caching summary with the list of downloaded show groups.
 */
package com.yy.myuko.shared.domain.download.model

data class CacheListData(
    val cachingSummary: CachingSummary,
    val downloadedShows: List<DownloadedShow>,
)
