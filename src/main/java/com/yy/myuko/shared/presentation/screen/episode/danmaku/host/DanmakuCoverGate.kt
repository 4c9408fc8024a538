/*
 * Hides danmaku while the player is covered, by drawing it at zero alpha. For each position flow,
 * the composable keeps a DanmakuCoverGate and a release flag. While covered, it passes each
 * position to the gate, and once the gate allows it, the flag shows danmaku despite the cover.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.host

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.flow.StateFlow

internal fun Modifier.danmakuCoverGateAlpha(covered: Boolean): Modifier = graphicsLayer {
    alpha = if (covered) 0f else 1f
}

/**
 * Hidden only when covered and not released, so covered=true with released=true gives false.
 */
internal fun danmakuHiddenUnderCover(
    covered: Boolean,
    fallbackReleased: Boolean,
): Boolean = covered && !fallbackReleased

@Composable
internal fun rememberDanmakuHiddenUnderCover(
    covered: Boolean,
    positionMs: StateFlow<Long>,
): Boolean {
    val gate = remember(positionMs) { DanmakuCoverGate() }
    var fallbackReleased by remember(positionMs) { mutableStateOf(false) }
    // Restarts whenever covered changes, and uncovering resets both the gate and the flag.
    LaunchedEffect(gate, covered) {
        if (!covered) {
            gate.reset()
            fallbackReleased = false
            return@LaunchedEffect
        }
        // Watches playback progress while covered; the gate decides when danmaku may show again.
        positionMs.collect { position ->
            if (gate.shouldReleaseFallback(position)) {
                fallbackReleased = true
            }
        }
    }
    return danmakuHiddenUnderCover(covered, fallbackReleased)
}

/**
 * Fallback for a cover that does not go away: the first position seen while covered is the
 * baseline, and once playback has moved [releaseAfterMs] past it, danmaku may show again. A
 * position before the baseline (a seek back) becomes the new baseline.
 */
internal class DanmakuCoverGate(private val releaseAfterMs: Long = 1_500L) {
    private var coveredSinceMs = -1L

    fun reset() {
        coveredSinceMs = -1L
    }

    fun shouldReleaseFallback(positionMs: Long): Boolean {
        if (coveredSinceMs < 0L || positionMs < coveredSinceMs) {
            coveredSinceMs = positionMs
            return false
        }
        return positionMs - coveredSinceMs >= releaseAfterMs
    }
}
