package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry
import com.yy.myuko.shared.domain.download.model.DownloadEpisode

import java.util.concurrent.CancellationException

/**
 * 失败集 cell 点击的预检：先按失败信息判断重试闸门，放行且仍可重试时免扣费重试失败分片，
 * 最后派发预检结果。预检异常时记录告警并按放行处理。
 */
internal suspend fun DownloadSelectViewModel.precheckFailedEpisodeClick(
    failedOnCurrentSource: List<CachedEpisodeEntry>,
    episodeNum: Int,
    sourceCode: String,
    episode: DownloadEpisode,
    failedEntry: CachedEpisodeEntry?,
) {
    // Any precheck failure, including the source-update attempt, falls back to PROCEED instead of
    // blocking the click.
    val gateBeforeRetried = try {
        val errors = failedOnCurrentSource.map { it.errorMessage }
        checkFailedDownloadRetryGate(errors) {
            attemptFailedEntrySourceUpdate(failedEntry, episode)
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not turned into PROCEED by the generic catch.
        throw e
    } catch (e: Exception) {
        log.w { "failed_cell_click episode=$episodeNum precheck failed error=$e" }
        FailedDownloadRetryGate.PROCEED
    }
    // The free retry runs only if the gate passes and the cell is still retryable. Otherwise
    // retriedWithoutCharge is false.
    val disposition = if (gateBeforeRetried == FailedDownloadRetryGate.PROCEED &&
        failedCellStillRetryable(episodeNum, sourceCode)
    ) {
        retryFailedPartsWithoutCharge(episodeNum, failedOnCurrentSource.map { it.partId })
    } else {
        false
    }
    dispatchAction(
        DownloadSelectAction.FailedRetryPrechecked(
            episode = episode,
            sourceCode = sourceCode,
            gate = gateBeforeRetried,
            failedOnSourceCount = failedOnCurrentSource.size,
            retriedWithoutCharge = disposition,
        )
    )
}

/**
 * Whether a storage-full failure is still blocked: the episode's estimated size, at the failed
 * entry's quality (or the preferred one), is checked against the free space. A failed check or no
 * entry counts as not blocked.
 */
internal suspend fun DownloadSelectViewModel.attemptFailedEntrySourceUpdate(
    failedEntry: CachedEpisodeEntry?,
    episode: DownloadEpisode,
): Boolean {
    if (failedEntry == null) return false
    return try {
        val rank = failedEntry.quality.rank.takeIf { it > 0 } ?: fallbackRetryQualityRank()
        findSpaceShortfall(listOf(estimateEpisodeBytes(episode, rank))) != null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        log.w { "failed_cell_click episode=${episode.episodeNumber} space check failed error=$e" }
        false
    }
}
