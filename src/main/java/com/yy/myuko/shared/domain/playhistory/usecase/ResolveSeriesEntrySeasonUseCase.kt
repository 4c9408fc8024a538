/*
 * Chooses which season to open for a series from local play records, falling back to the series'
 * latestSeason.
 */
package com.yy.myuko.shared.domain.playhistory.usecase

import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.video.model.VideoSeason
import com.yy.myuko.shared.domain.video.model.VideoSeries

/** 点开系列时进哪一季：本机最近播过的那一季，都没播过时进最新一季。 */
class ResolveSeriesEntrySeasonUseCase(private val repository: PlayHistoryRepository) {
    suspend operator fun invoke(series: VideoSeries): VideoSeason? {
        if (series.seasons.isEmpty()) return null
        val ids = series.seasons.map { it.videoId }.toSet()
        // A failed read counts as no history; among this series' seasons, the record with the
        // newest lastPlayTime wins.
        val played = repository.getLocalVideoHistories().getOrNull().orEmpty()
            .filter { it.videoId in ids }
            .maxByOrNull { it.lastPlayTime }
        // If nothing was played, latestSeason is returned.
        return series.seasons.firstOrNull { it.videoId == played?.videoId } ?: series.latestSeason
    }
}
