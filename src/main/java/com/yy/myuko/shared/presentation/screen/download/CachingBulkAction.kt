/*
 * Turns stored download parts into caching-screen episode rows, picks one bulk action for them and
 * carries it out. cachingBulkEpisodes keeps only unfinished parts and tags each with its tap
 * interaction, a transferring flag and an offline-paused flag. cachingBulkActionOf chooses the
 * bulk button from those rows. runCachingBulkAction orders the part ids and calls the pause or
 * start callback for each one in turn.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.business.videodownload.DownloadErrorMarkers
import com.yy.myuko.business.videodownload.persistence.VideoPartEntity
import com.yy.myuko.business.videodownload.persistence.VideoTaskWithParts
import com.yy.myuko.business.videodownload.task.VideoPartStatus
import com.yy.myuko.shared.domain.download.downloadTraceLogger
import java.util.concurrent.CancellationException

private val CACHING_PART_STATUSES = setOf(
    VideoPartStatus.DOWNLOADING,
    VideoPartStatus.PROBING,
    VideoPartStatus.QUEUED,
    VideoPartStatus.PENDING,
    VideoPartStatus.WAITING_CREDENTIAL,
    VideoPartStatus.PAUSED,
    VideoPartStatus.FAILED,
)

internal fun cachingBulkEpisodes(tasks: List<VideoTaskWithParts>): List<CachingEpisodeUi> =
    tasks.flatMap { item ->
        item.parts
            .filter { part -> VideoPartStatus.valueOf(part.status) in CACHING_PART_STATUSES }
            .map { part ->
                CachingEpisodeUi(
                    partId = part.id,
                    interaction = cachingInteractionOf(part.status, part.errorMessage),
                    isTransferring = isTransferringStatus(part.status),
                    isOfflinePaused = isOfflinePausedPart(part.status, part.errorMessage),
                )
            }
    }

internal fun cachingInteractionOf(status: String, errorMessage: String?): CachingEpisodeInteraction =
    when (VideoPartStatus.valueOf(status)) {
        VideoPartStatus.DOWNLOADING,
        VideoPartStatus.PROBING,
        VideoPartStatus.QUEUED,
        VideoPartStatus.PENDING,
        VideoPartStatus.WAITING_CREDENTIAL,
        -> CachingEpisodeInteraction.PAUSE
        VideoPartStatus.PAUSED -> {
            // A PAUSED part marked as queued-while-paused still offers PAUSE, so bulk pause counts
            // it as active and bulk start skips it.
            if (DownloadErrorMarkers.isQueuedWhilePaused(errorMessage)) {
                CachingEpisodeInteraction.PAUSE
            } else {
                CachingEpisodeInteraction.RESUME
            }
        }
        VideoPartStatus.FAILED -> CachingEpisodeInteraction.RETRY
        else -> CachingEpisodeInteraction.PLAY
    }

/**
 * Compares raw strings instead of parsing them, so an unknown status gives false rather than
 * throwing.
 */
internal fun isTransferringStatus(status: String): Boolean =
    status == "DOWNLOADING" || status == "PROBING"

internal fun isOfflinePausedPart(status: String, errorMessage: String?): Boolean =
    status == "PAUSED" && DownloadErrorMarkers.isOfflinePaused(errorMessage)

internal fun cachingBulkActionOf(episodes: List<CachingEpisodeUi>): CachingBulkAction? = when {
    // PAUSE wins over RESUME, so rows [RESUME, PAUSE] give PAUSE_ALL. Rows that are only RETRY, or
    // an empty list, give null.
    episodes.any { it.interaction == CachingEpisodeInteraction.PAUSE } -> CachingBulkAction.PAUSE_ALL
    episodes.any { it.interaction == CachingEpisodeInteraction.RESUME } -> CachingBulkAction.START_ALL
    else -> null
}

// Non-transferring parts come first; offline-paused parts are included when offline.
internal fun bulkPauseOrder(episodes: List<CachingEpisodeUi>, offline: Boolean): List<Long> =
    episodes
        .filter { it.interaction == CachingEpisodeInteraction.PAUSE || (offline && it.isOfflinePaused) }
        .sortedBy { it.isTransferring }
        .map { it.partId }

internal fun bulkStartOrder(episodes: List<CachingEpisodeUi>): List<Long> =
    episodes
        .filter { it.interaction == CachingEpisodeInteraction.RESUME }
        .map { it.partId }

// Returns a message for the user, or null when nothing needs to be shown.
internal suspend fun runCachingBulkAction(
    action: CachingBulkAction,
    episodes: List<CachingEpisodeUi>,
    onPause: suspend (Long) -> Unit,
    onStart: suspend (Long) -> Unit,
    online: Boolean,
): String? {
    // Starting while offline is refused before any callback runs. Pausing while offline goes ahead
    // and also takes in offline-paused parts.
    if (!online && action == CachingBulkAction.START_ALL) {
        downloadTraceLogger.d { "bulk dispatch action=$action skipped reason=offline" }
        return "网络不可用，暂时无法开始缓存"
    }
    val partIds = when (action) {
        CachingBulkAction.PAUSE_ALL -> bulkPauseOrder(episodes, offline = !online)
        CachingBulkAction.START_ALL -> bulkStartOrder(episodes)
    }
    downloadTraceLogger.d {
        "bulk dispatch action=$action partIds=$partIds${if (online) "" else " offline=true"}"
    }
    // Each callback is awaited before the next part is handled.
    partIds.forEach { partId ->
        try {
            when (action) {
                CachingBulkAction.PAUSE_ALL -> onPause(partId)
                CachingBulkAction.START_ALL -> onStart(partId)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            downloadTraceLogger.w { "bulk $action failed partId=$partId error=$e" }
        }
    }
    return when {
        // An offline pause always returns a message, even if some callbacks failed.
        !online -> "已暂停全部缓存"
        else -> null
    }
}
