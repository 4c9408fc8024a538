/*
 * Converts one segment of danmaku into UI models, applies the sent-danmaku skins to them, and
 * reports the elapsed milliseconds, item count and segment index to the danmaku pipeline under the
 * "parse" stage, with an optional trace span around the conversion.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.danmaku.model.Danmaku
import com.yy.myuko.shared.presentation.screen.episode.danmaku.pipeline.DanmakuStage
import com.yy.myuko.shared.presentation.screen.episode.mapper.toUiModels
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import com.yy.myuko.shared.presentation.screen.main.home.homeTraceBegin
import com.yy.myuko.shared.presentation.screen.main.home.homeTraceEnabled
import com.yy.myuko.shared.presentation.screen.main.home.homeTraceEnd

import kotlin.time.TimeSource

internal fun EpisodeViewModel.parseDanmakuSegment(segmentIndex: Int, danmakuList: List<Danmaku>): List<DanmakuUiModel> {
    val traceEnabled = homeTraceEnabled()
    if (traceEnabled) {
        homeTraceBegin("Danmaku:" + "parse")
    }
    val mark = TimeSource.Monotonic.markNow()
    val uiModels = try {
        danmakuList
            .toUiModels()
            .let(sentDanmakuSkinStore::applyTo)
    } finally {
        // Ending the trace in finally closes the span even if mapping throws, and in that case no
        // timing is reported.
        if (traceEnabled) {
            homeTraceEnd()
        }
    }
    DanmakuStage.report(
        "parse",
        mark.elapsedNow().inWholeMilliseconds,
        " n=${uiModels.size} seg=$segmentIndex",
    )
    return uiModels
}
