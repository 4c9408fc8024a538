/*
 * Shows at most one ad danmaku over the episode view, with a runner object deciding which ad is
 * current and where it sits. A coroutine in AdDanmakuLayer repeatedly calls runner.onFrame with
 * elapsed time, playback position, play state, viewport width and gap, then copies runner.x and
 * runner.current into Compose state. It calls onFrame every frame while an ad is shown and
 * playing, and otherwise after a lifecycle wait and a short poll. The Box draws the current ad
 * through AdDanmakuPlacedItem, whose offset lambda reads that state, and passes the measured size
 * back to the runner. Small helpers decide visibility, loop mode, lifecycle waiting and the
 * font-scale cap.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.ad

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.yy.myuko.feature.danmaku.ui.DanmakuRenderHost
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.roundToInt
import kotlin.time.TimeSource

/**
 * Compose overlay that shows one ad danmaku at a time, driven by an [AdDanmakuRunner].
 *
 * [host] is only used for top reservations ([DanmakuRenderHost.reserveTop]) while [isDanmakuOn].
 */
@Composable
fun AdDanmakuLayer(
    episode: DanmakuAdEpisode,
    playout: DanmakuAdPlayout?,
    positionMs: StateFlow<Long>,
    isPlaying: Boolean,
    isDanmakuOn: Boolean,
    host: DanmakuRenderHost?,
    modifier: Modifier = Modifier,
) {
    // shouldShowAdLayer already rejects a null playout; the extra null check lets the compiler
    // smart-cast playout to non-null below.
    if (!shouldShowAdLayer(episode, playout, isDanmakuOn) || playout == null) return

    // Only reserve top space on the host while danmaku is on.
    val targetHost = if (isDanmakuOn) host else null
    // Keyed on targetHost, so toggling danmaku builds a new runner, and the DisposableEffect keyed
    // on that runner disposes the previous one.
    val runner =
        remember(playout, episode, targetHost) {
            AdDanmakuRunner(
                playout,
                { targetHost?.topReservedPx ?: 0 },
                { bandHeight -> targetHost?.reserveTop("ad", bandHeight) },
            )
        }.also { DisposableEffect(it) { onDispose { it.dispose() } } }

    // A StateFlow lets the long-lived loop read the latest isPlaying and suspend until it turns
    // true; SideEffect updates it after each successful composition.
    val playing = remember(runner) { MutableStateFlow(isPlaying) }
    SideEffect { playing.value = isPlaying }
    // Lets the loop read a newly passed positionMs flow without restarting the effect;
    // positionState.value.value is that flow's current position.
    val positionState = rememberUpdatedState(positionMs)
    // For example, 4.dp at density 2.75 rounds to 11 px.
    val gapPx = with(LocalDensity.current) { AD_BAND_GAP.roundToPx() }
    // Stays 0 until the Box is first measured, so early onFrame calls receive a width of 0.
    var viewportWidth by remember { mutableStateOf(0) }
    // Read only inside the offset lambda, so position changes are applied at placement without
    // recomposing the item.
    val x = remember(runner) { mutableFloatStateOf(0f) }
    val current =
        remember(runner) {
            mutableStateOf<AdDanmaku?>(null)
        }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Restarts when the runner or lifecycle changes, so t0 and the elapsed time given to onFrame
    // begin again from zero for each runner.
    LaunchedEffect(runner, lifecycle) {
        AdDanmakuRunner.logLayerOn(episode.ads.size, isDanmakuOn)
        val t0 = TimeSource.Monotonic.markNow()

        while (true) {
            // Per-frame updates while an ad is shown and playing; otherwise wait until started and poll.
            val keepRunning =
                if (adLayerNeedsFrameLoop(current.value != null, playing.value)) {
                    // Suspends until the next frame and returns onFrame's result as keepRunning;
                    // the frame time argument is ignored in favour of t0.
                    withFrameMillis {
                        runner.onFrame(
                            t0.elapsedNow().inWholeMilliseconds,
                            positionState.value.value,
                            playing.value,
                            viewportWidth,
                            gapPx,
                        )
                    }
                } else {
                    // Keeps the loop suspended while the lifecycle is below STARTED.
                    awaitAtLeastStarted(lifecycle.currentStateFlow)
                    if (current.value != null) {
                        // Waits up to 250 ms for playback to resume but passes the value read
                        // before waiting, so the first tick after resuming still reports paused;
                        // the next iteration takes the per-frame path.
                        val polledPlaying = playing.awaitPlayingOrIdlePoll()
                        runner.onFrame(
                            t0.elapsedNow().inWholeMilliseconds,
                            positionState.value.value,
                            polledPlaying,
                            viewportWidth,
                            gapPx,
                        )
                    } else {
                        // With no ad shown, the runner is polled about four times a second.
                        delay(250L)
                        runner.onFrame(
                            t0.elapsedNow().inWholeMilliseconds,
                            positionState.value.value,
                            playing.value,
                            viewportWidth,
                            gapPx,
                        )
                    }
                }
            x.floatValue = runner.x
            // Compares by reference, so state is written only when the runner holds a different ad
            // object.
            if (current.value !== runner.current) current.value = runner.current
            // Applied after the copy, so a false keepRunning overrides runner.x and puts the item
            // at x = 0.
            if (!keepRunning) x.floatValue = 0f
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { viewportWidth = it.width },
    ) {
        current.value?.let { ad ->
            AdDanmakuPlacedItem(
                ad = ad,
                offset = {
                    IntOffset(
                        x.floatValue.roundToInt(),
                        runner.y,
                    )
                },
                onMeasured = { size -> runner.onMeasured(size.width, size.height, gapPx) },
            )
        }
    }
}

/**
 * Gap passed to the runner, in pixels, for both frame updates and measurement.
 */
private val AD_BAND_GAP = 4.dp

/**
 * Semi-transparent black behind the badge row.
 */
private val AdBackground = Color(0x99000000)

/**
 * Renders [ad] at the layer's top-left, moved by [offset], and reports its measured size
 * through [onMeasured].
 */
@Composable
fun BoxScope.AdDanmakuPlacedItem(
    ad: AdDanmaku,
    offset: Density.() -> IntOffset,
    onMeasured: (IntSize) -> Unit,
) {
    // Unbounded wrapping lets the item measure wider than the viewport, so onSizeChanged reports
    // the full text width.
    val modifier =
        Modifier
            .align(Alignment.TopStart)
            .offset(offset)
            .wrapContentSize(Alignment.TopStart, unbounded = true)
            .onSizeChanged(onMeasured)
    // Exhaustive over both styles; a new style needs a branch here.
    when (ad.style) {
        AdDanmakuStyle.BADGE -> AdDanmakuBadgeItem(ad, modifier)
        AdDanmakuStyle.CONVOY -> AdDanmakuConvoyItem(ad, modifier)
    }
}

/** Badge-style ad item, laid out with the font scale capped by [capAdDanmakuDensity]. */
@Composable
fun AdDanmakuBadgeItem(ad: AdDanmaku, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    val capped = capAdDanmakuDensity(density)
    // An identical object means no cap was applied, so no extra CompositionLocalProvider is added.
    if (capped === density) {
        AdDanmakuBadgeRow(ad, modifier)
    } else {
        CompositionLocalProvider(LocalDensity provides capped) {
            AdDanmakuBadgeRow(ad, modifier)
        }
    }
}

@Composable
private fun AdDanmakuBadgeRow(ad: AdDanmaku, modifier: Modifier) {
    Row(
        modifier = modifier
            .testTag("danmaku_ad_item")
            .background(AdBackground, RoundedCornerShape(12.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed badge label, framed by a thin white border.
        Text(
            text = "\u5e7f\u544a",
            modifier = Modifier
                .testTag("danmaku_ad_badge")
                .border(1.dp, Color.White.copy(alpha = 0.8f), RoundedCornerShape(3.dp))
                .padding(horizontal = 3.dp),
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
        )
        // The ad text is kept on one line.
        Text(
            text = ad.text,
            modifier = Modifier.padding(start = 6.dp),
            color = Color.White,
            fontSize = 16.sp,
            maxLines = 1,
        )
    }
}

internal suspend fun awaitAtLeastStarted(stateFlow: StateFlow<Lifecycle.State>) {
    // Returns without suspending when already at least STARTED.
    if (stateFlow.value.isAtLeast(Lifecycle.State.STARTED)) return
    stateFlow.first { it.isAtLeast(Lifecycle.State.STARTED) }
}

/**
 * Waits until playing or until [idlePollMs] has passed, and returns the playing value read
 * before waiting.
 */
internal suspend fun StateFlow<Boolean>.awaitPlayingOrIdlePoll(idlePollMs: Long = 250L): Boolean {
    // Example: paused at call, resumed after 100 ms, returns false after about 100 ms; still
    // paused, returns false after 250 ms.
    val wasPlaying = value
    withTimeoutOrNull(idlePollMs) { first { it } }
    return wasPlaying
}

/**
 * Returns [density] itself when its fontScale is at most 1.3, otherwise a [Density] with the
 * same density and fontScale 1.3.
 */
internal fun capAdDanmakuDensity(density: Density): Density {
    // Example: fontScale 2.0 gives a new Density with fontScale 1.3; fontScale 1.3 returns the
    // same object.
    return if (density.fontScale <= 1.3f) density else Density(density.density, 1.3f)
}

/**
 * Example: opened switch, two ads, danmaku off and showWhenDanmakuOff false gives false.
 */
internal fun shouldShowAdLayer(
    episode: DanmakuAdEpisode,
    playout: DanmakuAdPlayout?,
    isDanmakuOn: Boolean,
): Boolean = playout != null && episode.switch.opened && episode.ads.isNotEmpty() &&
    (isDanmakuOn || episode.switch.showWhenDanmakuOff)

/**
 * Only this case runs per frame; paused or empty states take the polling branch.
 */
internal fun adLayerNeedsFrameLoop(hasCurrentAd: Boolean, isPlaying: Boolean): Boolean =
    hasCurrentAd && isPlaying
