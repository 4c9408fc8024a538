package com.yy.myuko.shared.presentation.widget.series

import com.yy.myuko.shared.domain.playhistory.usecase.ResolveSeriesEntrySeasonUseCase
import com.yy.myuko.shared.domain.video.model.VideoSeason
import com.yy.myuko.shared.domain.video.model.VideoSeries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 点开系列时选季再进入：指定了季号且有这一季时直接进；否则由 [useCase] 选（本机最近播过的季，
 * 都没播过时最新一季），没有用例时进最新一季。没有任何季时不进入。
 */
class SeriesEntryLauncher(
    private val scope: CoroutineScope,
    private val useCase: ResolveSeriesEntrySeasonUseCase?,
) {
    fun launch(series: VideoSeries, seasonNo: Int? = null, onSeason: (VideoSeason) -> Unit) {
        val requested = seasonNo?.let { no -> series.seasons.firstOrNull { it.seasonNo == no } }
        if (requested != null) {
            onSeason(requested)
            return
        }
        if (series.seasons.isEmpty()) return
        scope.launch {
            onSeason(useCase?.invoke(series) ?: series.latestSeason)
        }
    }
}
