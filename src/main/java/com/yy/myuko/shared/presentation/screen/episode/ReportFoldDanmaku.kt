/*
 * Times how long DanmakuState.prepareVisibleForUi takes, inside a "Danmaku:fold" trace section
 * when tracing is on. It reports the milliseconds, the total count and the visible count to
 * DanmakuStage under "fold".
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.danmaku.pipeline.DanmakuStage
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuState
import com.yy.myuko.shared.presentation.screen.main.home.homeTraceBegin
import com.yy.myuko.shared.presentation.screen.main.home.homeTraceEnabled
import com.yy.myuko.shared.presentation.screen.main.home.homeTraceEnd
import kotlin.time.TimeSource

private fun reportFoldDanmaku(danmaku: DanmakuState) {
    // The flag is read once so that begin and end stay paired.
    val traceEnabled = homeTraceEnabled()
    if (traceEnabled) {
        homeTraceBegin("Danmaku:fold")
    }
    val t0 = TimeSource.Monotonic.markNow()
    val visible = try {
        danmaku.prepareVisibleForUi()
    } finally {
        if (traceEnabled) {
            homeTraceEnd()
        }
    }
    DanmakuStage.report(
        "fold",
        t0.elapsedNow().inWholeMilliseconds,
        " n=${danmaku.danmakuList.size} visible=${visible.size}",
    )
}
