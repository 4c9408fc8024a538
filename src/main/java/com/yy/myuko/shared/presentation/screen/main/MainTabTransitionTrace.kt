/*
 * Counts frames after a tab switch, passing each frame time to the stats until they report 60
 * frames or maxDurationMillis elapses from startMillis, then marks tab_transition_end with the
 * summary.
 */
package com.yy.myuko.shared.presentation.screen.main

import androidx.compose.runtime.withFrameNanos
import com.yy.myuko.shared.presentation.navigation.NavReentryTrace
import com.yy.myuko.shared.presentation.navigation.TransitionFrameStats

internal suspend fun traceTabTransitionFrames(
    trace: NavReentryTrace,
    tabName: String,
    startMillis: Long,
    maxDurationMillis: Long,
    awaitFrame: suspend () -> Unit = { withFrameNanos {} },
) {
    val stats = TransitionFrameStats(startMillis)
    try {
        while (stats.frames < 60 && trace.nowMillis() - startMillis < maxDurationMillis) {
            awaitFrame()
            stats.onFrame(trace.nowMillis())
        }
    } catch (cause: Throwable) {
        // Cancellation or any other failure still records the partial summary, tagged
        // cancelled=true, before the cause is rethrown.
        trace.mark("tab_transition_end", "$tabName ${stats.summary(trace.nowMillis())} cancelled=true")
        throw cause
    }
    trace.mark("tab_transition_end", "$tabName ${stats.summary(trace.nowMillis())}")
}
