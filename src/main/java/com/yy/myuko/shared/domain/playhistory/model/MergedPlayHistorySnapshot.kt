/*
 * Holds local and loaded cloud histories, an optional cloud watermark and a hidden cloud count,
 * all defaulting to empty, null or zero.
 */
package com.yy.myuko.shared.domain.playhistory.model

data class MergedPlayHistorySnapshot(
    val localHistories: List<PlayHistory> = emptyList(),
    val loadedCloudHistories: List<PlayHistory> = emptyList(),
    val cloudWatermarkUpdatedAt: Long? = null,
    val hiddenCloudCount: Int = 0
)
