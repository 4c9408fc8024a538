/*
 * Writes performance trace lines for entering the episode page through episodePerfLogger: one name
 * per enter stage, instant marks, and the time a layout node takes to measure its child.
 */
package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import com.yy.myuko.shared.presentation.navigation.episodePerfLogger
import kotlin.time.TimeSource

/** 进入播放页性能打点的名字。 */
object EpisodeTraceNames {
    /**
     * The name is the fixed prefix plus the enum constant's name, so renaming a stage changes the
     * logged name.
     */
    fun stage(stage: EpisodeEnterStage): String = "R39:EnterStage.${stage.name}"
}

/** 记一个瞬时打点。 */
fun episodeTraceInstant(name: String) {
    episodePerfLogger.d { "event=trace_instant name=$name" }
}

/** 给这一层的 measure 计时并打点。 */
fun Modifier.episodeTraceMeasure(name: String): Modifier = layout { measurable, constraints ->
    val start = TimeSource.Monotonic.markNow()
    // Only this measure call is timed; the placement below is not counted.
    val placeable = measurable.measure(constraints)
    episodePerfLogger.d { "event=trace_measure name=$name ms=${start.elapsedNow().inWholeMilliseconds}" }
    // Reports the child's own size and places it at the origin, so the modifier leaves the layout
    // unchanged.
    layout(placeable.width, placeable.height) { placeable.place(0, 0) }
}
