/*
 * Small types shared by the download screens: failure reasons, what a tap on a caching episode
 * does, the bulk start or pause button with its label, and the load state of the concurrency row.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.membership.DownloadConcurrencyRights

/** 下载失败归类，classifyDownloadFailure 给出，决定提示文案。 */
enum class DownloadFailureReason { STORAGE_FULL, PROBE_TIMEOUT, SOURCE_INVALID, BATCH_EXPIRED, NETWORK, UNKNOWN }

/** 缓存中单集的点击行为。 */
enum class CachingEpisodeInteraction { PLAY, PAUSE, RESUME, RETRY }

/** 缓存中页底部的批量按钮。 */
enum class CachingBulkAction(val label: String) { START_ALL("全部开始"), PAUSE_ALL("全部暂停") }

/** 同时缓存数量一行的读取状态。 */
sealed interface DownloadConcurrencyUi {
    data object Loading : DownloadConcurrencyUi

    data class Unavailable(val isRdicOpNotRegistered: Boolean) : DownloadConcurrencyUi

    /**
     * Ready carries the rights that DownloadConcurrencySheet lists.
     */
    data class Ready(val rights: DownloadConcurrencyRights) : DownloadConcurrencyUi
}
