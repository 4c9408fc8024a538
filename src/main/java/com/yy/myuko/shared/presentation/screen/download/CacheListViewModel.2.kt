package com.yy.myuko.shared.presentation.screen.download

import arrow.core.Either
import com.yy.myuko.business.videodownload.persistence.VideoPartEntity
import com.yy.myuko.shared.domain.cache.error.CacheError
import com.yy.myuko.shared.domain.playback.model.EpisodeWatchProgress
import com.yy.myuko.shared.domain.playback.model.EpisodeWatchStatus
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.playback.model.formatQualityDisplay

/**
 * Returns an empty string when no part carries a real quality, so callers show no badge.
 */
internal fun cachedQualityDisplay(parts: List<VideoPartEntity>): String {
    // Blank and "default" qualities never compete. The highest rank wins, and among equal ranks a
    // part with a non-blank label beats one without.
    val best = parts.filter { part ->
        part.quality.isNotBlank() && !part.quality.equals("default", ignoreCase = true)
    }.maxWithOrNull(
        compareBy<VideoPartEntity>({ part -> VideoQuality(part.quality).rank })
            .thenBy { part -> !part.qualityLabel.isNullOrBlank() },
    ) ?: return ""
    return formatQualityDisplay(best.quality, best.qualityLabel.orEmpty())
}

/**
 * Reduces the watch-state load result into the next snapshot. An [Either.Left] keeps the previous
 * badge data and only raises [WatchedEpisodesSnapshot.failed].
 */
internal fun reduceWatchStates(
    previous: WatchedEpisodesSnapshot,
    result: Either<CacheError, List<EpisodeWatchProgress>>,
): WatchedEpisodesSnapshot = when (result) {
    is Either.Right -> WatchedEpisodesSnapshot(
        completedEpisodesByVideo = result.value.groupBy(EpisodeWatchProgress::videoId).mapValues { (_, episodes) ->
            episodes.filter { it.status == EpisodeWatchStatus.Completed }
                .map(EpisodeWatchProgress::episodeNum)
                .toSet()
        },
    )
    is Either.Left -> previous.copy(failed = true)
}
