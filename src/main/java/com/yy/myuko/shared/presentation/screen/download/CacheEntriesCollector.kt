/*
 * Keeps the download-selection state in step with the cache list flow. Each emitted list is stored
 * on the view model together with its failed entries grouped by episode. Per-episode statuses are
 * then reconciled against pendingDownloads inside a single updateState. As a result, statuses,
 * remaining pending downloads and the selection change together.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.cache.model.CacheStatus
import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry

import kotlinx.coroutines.flow.FlowCollector

// 缓存列表流收集器：记录失败条目；按集分组推算每集主导状态（selectDominantEpisodeStatus），
// 再经 reconcileDownloadStatuses 与待下载记录对账，一次写入 episodeDownloadStatuses + pendingDownloads。
internal class CacheEntriesCollector(
    private val viewModel: DownloadSelectViewModel
) : FlowCollector<List<CachedEpisodeEntry>> {
    override suspend fun emit(value: List<CachedEpisodeEntry>) {
        // The list is stored whole. An empty list clears failedEntriesByEpisode and yields no
        // episode statuses.
        viewModel.latestCacheEntries = value
        viewModel.failedEntriesByEpisode = value
            .filter { it.status == CacheStatus.FAILED }
            .groupBy { it.episodeNum }

        val episodeStatuses = value
            .groupBy { it.episodeNum }
            .mapValues { (_, items) -> selectDominantEpisodeStatus(items) }

        viewModel.updateState {
            // Reconciliation runs inside the updateState lambda, so it uses pendingDownloads from
            // the state being copied rather than an earlier snapshot.
            val reconciled = reconcileDownloadStatuses(
                observed = episodeStatuses,
                entries = value,
                pendingDownloads = pendingDownloads
            )
            copy(
                episodeDownloadStatuses = reconciled.statuses,
                pendingDownloads = reconciled.remainingPendingDownloads,
                // 已有下载状态的集数从已选中移除
                selectedEpisodeNumbers = selectedEpisodeNumbers
                    .filterNot { reconciled.statuses[it] != null }
                    .toSet()
            )
        }
    }
}
