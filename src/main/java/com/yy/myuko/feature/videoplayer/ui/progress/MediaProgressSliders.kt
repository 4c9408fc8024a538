/*
 * Holds the progress bar's position logic and draws the bar, the time labels and the controller
 * bar's buttons. PlayerProgressSliderState decides which position to show: a drag, then a
 * committed seek not yet settled, then an override, then the player.
 * rememberMediaProgressSliderState feeds it the player's position and duration flows and the
 * newest callbacks. MediaProgressSlider paints the track, cached ranges, markers and played part
 * on a Canvas, then lays a Material Slider with transparent tracks on top to take the drag
 * gestures. Dragging calls previewPositionRatio and release calls finishPreview, which hands a
 * ProgressSeekCommit to the caller.
 */
package com.yy.myuko.feature.videoplayer.ui.progress

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.yy.myuko.feature.videoplayer.data.MediaCacheProgressInfo
import kotlinx.coroutines.flow.Flow
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.features.TrackGroup
import org.openani.mediamp.metadata.AudioTrack

/**
 * Progress bar state over a player: the position shown is the dragged one while the user drags,
 * else a pending seek target, else [positionOverrideMillis], else the player's position.
 */
@Stable
class PlayerProgressSliderState(
    private val currentPosition: () -> Long,
    private val totalDuration: () -> Long,
    private val onPreview: (Long) -> Unit,
    private val onSeekTo: (ProgressSeekCommit) -> Unit,
    private val positionOverride: () -> Long?,
) {
    /** Position the user is dragging to; null when no drag is going on. */
    var previewPositionMillis: Long? by mutableStateOf(null)
        /**
         * Only previewPositionRatio sets this and only finishPreview clears it, so a non-null
         * value means a drag is in progress.
         */
        private set

    /** A committed seek the player has not settled yet. */
    private var pendingCommit: ProgressSeekCommit? by mutableStateOf(null)

    /**
     * True from the first slider move until release; MediaProgressSlider draws the restore glow
     * only while this holds.
     */
    val isPreviewing: Boolean get() = previewPositionMillis != null

    /**
     * A negative or missing duration reads as 0, and every ratio computed from it then falls back
     * to 0.
     */
    val totalDurationMillis: Long get() = totalDuration().coerceAtLeast(0L)

    /**
     * Example: the player is at 10000 and the user drags to 30000, so 30000 is shown. After
     * release the pending commit keeps 30000 on screen until it settles, and only then does the
     * override or the player position show again.
     */
    val currentPositionMillis: Long
        get() = previewPositionMillis ?: pendingCommit?.positionMillis ?: positionOverride() ?: currentPosition()

    /** Fraction 0..1 of [currentPositionMillis] in the total duration. */
    val displayPositionRatio: Float
        get() {
            // Read once, so the zero check and the division use the same value.
            val total = totalDurationMillis
            // A zero duration gives 0f instead of dividing by zero. Example: 45000 of 90000 gives
            // 0.5, and a position past the end is clamped to 1.
            return if (total <= 0L) 0f else (currentPositionMillis.toFloat() / total).coerceIn(0f, 1f)
        }

    fun previewPositionRatio(ratio: Float) {
        // The ratio is clamped, then the product is truncated. Example: a total of 120000 and a
        // ratio of 0.25 give 30000.
        val position = (totalDurationMillis * ratio.coerceIn(0f, 1f)).toLong()
        previewPositionMillis = position
        // Runs on every slider move, not only on release.
        onPreview(position)
    }

    /** Ends a drag: commits the dragged position as a seek that stays shown until it settles. */
    fun finishPreview() {
        // A release with no drag before it commits nothing.
        val target = previewPositionMillis ?: return
        // The preview is cleared first, so the displayed position falls through to the pending
        // commit set below.
        previewPositionMillis = null
        // The identity check lets a commit clear only itself. If an older seek settles after a
        // newer drag was committed, the newer target stays shown.
        val commit = ProgressSeekCommit(target) { settled ->
            if (pendingCommit === settled) pendingCommit = null
        }
        // This is assigned before onSeekTo runs, so a callee that settles at once still clears it.
        // If the order were reversed, that commit would stay pending for good.
        pendingCommit = commit
        onSeekTo(commit)
    }
}

/**
 * Builds one state per player. Its lambdas read State holders and updated callbacks, so new
 * positions and new callbacks reach the state without rebuilding it.
 */
@Composable
fun rememberMediaProgressSliderState(
    player: MediampPlayer,
    onPreview: (Long) -> Unit,
    onSeekTo: (ProgressSeekCommit) -> Unit,
    seekPending: Boolean = false,
    positionOverrideMillis: Long? = null,
): PlayerProgressSliderState {
    // Both flows are collected into State so the state's getters read live values.
    val position = player.currentPositionMillis.collectAsState()
    val properties = player.mediaProperties.collectAsState()
    // rememberUpdatedState lets the state, remembered once per player, call the callbacks from the
    // newest composition.
    val latestPreview by rememberUpdatedState(onPreview)
    val latestSeek by rememberUpdatedState(onSeekTo)
    // While seekPending is true and no override is given, the override becomes the player position
    // read in this composition. Otherwise positionOverrideMillis passes through, null included.
    val latestOverride by rememberUpdatedState(if (seekPending) positionOverrideMillis ?: position.value else positionOverrideMillis)
    // Keyed on player, so a new player gets a fresh state without any preview or pending commit.
    return remember(player) {
        PlayerProgressSliderState(
            currentPosition = { position.value },
            totalDuration = { properties.value?.durationMillis ?: 0L },
            onPreview = { latestPreview(it) },
            onSeekTo = { latestSeek(it) },
            positionOverride = { latestOverride },
        )
    }
}

/**
 * The four colors of the drawn layers: the full track, the played part and default thumb, the
 * marker ticks, and the cached ranges.
 */
@Immutable
data class MediaProgressSliderColors(
    val mainProgress: Color,
    val sliderAndDraggedProgress: Color,
    val stopProgress: Color,
    val cachedProgress: Color,
)

object MediaProgressSliderDefaults {
    /**
     * Defaults are white at 0.3 alpha for the track and 0.5 alpha for the cache, with solid white
     * for played progress and markers.
     */
    @Composable
    fun colors(
        mainProgress: Color = Color.White.copy(alpha = 0.3f),
        sliderAndDraggedProgress: Color = Color.White,
        stopProgress: Color = Color.White,
        cachedProgress: Color = Color.White.copy(alpha = 0.5f),
    ) = MediaProgressSliderColors(mainProgress, sliderAndDraggedProgress, stopProgress, cachedProgress)
}

/**
 * The seekable progress bar: played part, cached ranges, skip [markers], and a thumb
 * ([thumbContent] when given). Dragging previews, releasing commits the seek.
 */
@Composable
fun MediaProgressSlider(
    sliderState: PlayerProgressSliderState,
    cacheDisplayInfo: () -> MediaCacheProgressInfo?,
    modifier: Modifier = Modifier,
    colors: MediaProgressSliderColors = MediaProgressSliderDefaults.colors(),
    thumbContent: (@Composable BoxScope.() -> Unit)? = null,
    markers: List<ProgressMarkerRange> = emptyList(),
    /** Glow drawn under the thumb; Unspecified draws none. */
    restoreGlowColor: Color = Color.Unspecified,
    enabled: Boolean = true,
    additionalContent: @Composable BoxScope.() -> Unit = {},
) {
    // The 24dp box is the touch target; the Canvas, Slider, thumb, glow and extra content stack
    // inside it in that order.
    Box(modifier.height(24.dp), contentAlignment = Alignment.Center) {
        // Each line's stroke width is the canvas height, so every bar is 3dp thick.
        Canvas(Modifier.fillMaxWidth().height(3.dp)) {
            val w = size.width
            val y = size.height / 2
            // The full-width background track is drawn first so later layers cover it.
            drawLine(colors.mainProgress, Offset(0f, y), Offset(w, y), size.height)
            // The range bounds are multiplied by the width, so they are used as fractions from 0
            // to 1.
            cacheDisplayInfo()?.cachedRanges?.forEach { r ->
                drawLine(colors.cachedProgress, Offset(w * r.start, y), Offset(w * r.endInclusive, y), size.height)
            }
            val total = sliderState.totalDurationMillis
            // Markers are skipped while the duration is unknown, which avoids dividing by zero.
            if (total > 0L) {
                markers.forEach { m ->
                    val x = w * (m.startMillis.toFloat() / total).coerceIn(0f, 1f)
                    // A 2px segment on the top edge, with a stroke twice the bar height, draws a
                    // short tick that stands out from the track.
                    drawLine(colors.stopProgress, Offset(x, 0f), Offset(x + 2f, 0f), size.height * 2)
                }
            }
            // The played part is drawn last so it covers the cached ranges and markers up to the
            // position.
            drawLine(colors.sliderAndDraggedProgress, Offset(0f, y), Offset(w * sliderState.displayPositionRatio, y), size.height)
        }
        // The Slider handles gestures only. Its tracks are transparent so the Canvas shows
        // through, and its value follows displayPositionRatio, which echoes the preview during a
        // drag.
        Slider(
            value = sliderState.displayPositionRatio,
            onValueChange = { sliderState.previewPositionRatio(it) },
            onValueChangeFinished = { sliderState.finishPreview() },
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
            colors = SliderDefaults.colors(
                // A custom thumb is drawn over the slider instead of its own.
                thumbColor = if (thumbContent != null) Color.Transparent else colors.sliderAndDraggedProgress,
                activeTrackColor = Color.Transparent,
                inactiveTrackColor = Color.Transparent,
            ),
        )
        if (thumbContent != null) {
            // BiasAlignment runs from -1 to 1, so the ratio is mapped as ratio × 2 − 1. Example: 0
            // aligns left, 0.5 centers and 1 aligns right.
            Box(
                Modifier.fillMaxWidth(),
                contentAlignment = androidx.compose.ui.BiasAlignment(sliderState.displayPositionRatio * 2 - 1, 0f),
                content = thumbContent,
            )
        }
        // The glow appears only while dragging and only when a color is given.
        if (restoreGlowColor != Color.Unspecified && sliderState.isPreviewing) {
            Canvas(Modifier.fillMaxWidth().height(12.dp)) {
                // The circle's radius equals the 12dp canvas height, centered at the thumb's x.
                drawCircle(restoreGlowColor, size.height, Offset(size.width * sliderState.displayPositionRatio, size.height / 2))
            }
        }
        // Drawn last, so the caller's content sits above everything else.
        additionalContent()
    }
}

/** Time text that keeps one width while its digits change, so the bar beside it does not jump. */
@Composable
fun FixedWidthTimeText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = TextStyle.Default,
) {
    // The minimum width is 7dp per character. Example: "01:23 / 24:00" has 13 characters, giving
    // 91dp.
    Text(
        text = text,
        modifier = modifier.widthIn(min = (text.length * 7).dp),
        color = color,
        style = style,
        maxLines = 1,
        softWrap = false,
        textAlign = TextAlign.Center,
    )
}

/** "current / total" under the bar. */
@Composable
fun MediaProgressIndicatorText(state: PlayerProgressSliderState, modifier: Modifier = Modifier) {
    FixedWidthTimeText(
        text = formatPlayerTime(state.currentPositionMillis) + " / " + formatPlayerTime(state.totalDurationMillis),
        modifier = modifier,
        color = Color.White,
    )
}

/** The total duration ([total]) or the current position as a time text. */
@Composable
fun MediaIndicatorText(total: Boolean, state: PlayerProgressSliderState, modifier: Modifier = Modifier) {
    FixedWidthTimeText(
        text = formatPlayerTime(if (total) state.totalDurationMillis else state.currentPositionMillis),
        modifier = modifier,
        color = Color.White,
    )
}

/**
 * Negative input is treated as zero. Example: 3725000 ms is 3725 s, giving "1:02:05" with an
 * unpadded hour, and 65000 gives "01:05".
 */
internal fun formatPlayerTime(millis: Long): String {
    val seconds = (millis.coerceAtLeast(0L) / 1000)
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

/** Buttons and parts of the player's controller bar. */
object PlayerControllerDefaults {
    private val danmakuPlaceholders = listOf("发个弹幕吧", "来都来了，说两句", "弹幕走一波")

    /**
     * Each call picks a fresh random entry from the three.
     */
    fun randomDanmakuPlaceholder(): String = danmakuPlaceholders.random()

    /**
     * Wraps the slider for the controller bar: it collects the cache flow and maps interactive to
     * enabled.
     */
    @Composable
    fun MediaProgressSlider(
        state: PlayerProgressSliderState,
        cacheProgressFlow: Flow<MediaCacheProgressInfo>,
        modifier: Modifier = Modifier,
        interactive: Boolean = true,
        progressContent: (@Composable BoxScope.() -> Unit)? = null,
        markers: List<ProgressMarkerRange> = emptyList(),
        loadProgressIndicatorColor: Color = Color.Unspecified,
    ) {
        // The empty initial value lets the bar draw before the flow's first emission.
        val cache by cacheProgressFlow.collectAsState(MediaCacheProgressInfo.empty)
        MediaProgressSlider(
            sliderState = state,
            cacheDisplayInfo = { cache },
            modifier = modifier,
            colors = MediaProgressSliderDefaults.colors(
                cachedProgress = if (loadProgressIndicatorColor == Color.Unspecified) Color.White.copy(alpha = 0.5f) else loadProgressIndicatorColor,
            ),
            thumbContent = progressContent,
            markers = markers,
            enabled = interactive,
        )
    }

    @Composable
    fun DanmakuInputBox(onClick: () -> Unit, modifier: Modifier = Modifier) {
        // Remembered, so the placeholder stays the same across recompositions and changes only
        // when the box re-enters composition.
        val placeholder = remember { randomDanmakuPlaceholder() }
        // A 50 percent corner radius turns the surface into a pill.
        Surface(onClick = onClick, modifier = modifier, color = Color.White.copy(alpha = 0.2f), shape = androidx.compose.foundation.shape.RoundedCornerShape(50)) {
            Text(placeholder, color = Color.White.copy(alpha = 0.7f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }

    @Composable
    fun SkipHeaderTailerIcon(onClick: () -> Unit, modifier: Modifier = Modifier) {
        TextButton(onClick = onClick, modifier = modifier) { Text("片头/尾", color = Color.White) }
    }

    @Composable
    fun PlaySourceIcon(onClick: () -> Unit, modifier: Modifier = Modifier) {
        TextButton(onClick = onClick, modifier = modifier) { Text("播放源", color = Color.White) }
    }

    @Composable
    fun SelectEpisodeIcon(onClick: () -> Unit, modifier: Modifier = Modifier) {
        TextButton(onClick = onClick, modifier = modifier) { Text("选集", color = Color.White) }
    }

    @Composable
    fun PlaySpeedIcon(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
        TextButton(onClick = onClick, modifier = modifier) { Text(label, color = Color.White) }
    }

    @Composable
    fun ResolutionIcon(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
        TextButton(onClick = onClick, modifier = modifier) { Text(label, color = Color.White) }
    }

    @Composable
    fun FullscreenIcon(isFullscreen: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
        TextButton(onClick = onClick, modifier = modifier) {
            // The label flips with isFullscreen, so it always names the action a tap will take.
            Text(if (isFullscreen) "退出全屏" else "全屏", color = Color.White)
        }
    }

    /** Picks the audio track; hidden while the media has fewer than two tracks. */
    @Composable
    fun AudioSwitcher(controller: TrackGroup<AudioTrack>, modifier: Modifier = Modifier) {
        // Both flows are collected before the early return, so the switcher shows up by itself
        // once a second track arrives.
        val candidates by controller.candidates.collectAsState()
        val current by controller.current.collectAsState()
        if (candidates.size < 2) return
        // Local to this composable; each menu choice and each dismissal closes it.
        var expanded by remember { mutableStateOf(false) }
        Box(modifier) {
            TextButton(onClick = { expanded = true }) {
                ComposableSingletonsAudioSwitcher.selectedTrackLabel(current?.toPresentation())
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // The first entry passes null, which selects automatic track choice.
                DropdownMenuItem(
                    text = { ComposableSingletonsAudioSwitcher.trackMenuItemLabel(null) },
                    onClick = { controller.select(null); expanded = false },
                )
                // One entry per candidate, in the order the track group lists them.
                candidates.forEach { track ->
                    DropdownMenuItem(
                        text = { ComposableSingletonsAudioSwitcher.trackMenuItemLabel(track.toPresentation()) },
                        onClick = { controller.select(track); expanded = false },
                    )
                }
            }
        }
    }
}

/**
 * The display name falls back from the name to the first label's value, then to the id.
 */
private fun AudioTrack.toPresentation() =
    AudioPresentation(name ?: labels.firstOrNull()?.value ?: id)
