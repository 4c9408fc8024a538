package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration
import com.yy.myuko.shared.domain.playback.model.SkipConfigurationPoint
import com.yy.myuko.shared.presentation.screen.episode.model.SkipConfigurationUpdate
import com.yy.myuko.shared.presentation.screen.episode.model.outroRangeUpdateFromSlider
import kotlin.math.roundToInt

private val SkipLocateIconSize = 14.dp
private val SkipLocateIconGap = 4.dp

private fun SemanticsPropertyReceiver.skipRangeListSemantics() {
    contentDescription = "片头片尾区间列表"
}

// 默认的播放位置提供者：尚无播放器时固定为 0。
private fun skipSettingsZeroPosition(): Long = 0L

private fun skipPanelZeroPosition(): Long = 0L

private fun introRangeChanged(
    draft: SkipRangeDraft,
    onUpdate: (SkipConfigurationUpdate) -> Unit,
    duration: Long,
) {
    // Finishing the edit first gives the final range, whose bounds are rounded to whole seconds.
    // Under one second of duration, null is sent instead of 0.
    draft.finishEditing().let { range ->
        onUpdate(
            SkipConfigurationUpdate.IntroRange(
                range.start.roundToInt(),
                range.endInclusive.roundToInt(),
                (duration / 1_000L).toInt().takeIf { it > 0 },
            ),
        )
    }
}

private fun introStartLocated(
    currentPosition: () -> Long,
    duration: Long,
    locateInsideLoadedEpisode: Boolean,
    configuration: SkipConfiguration,
    onUpdate: (SkipConfigurationUpdate) -> Unit,
) {
    emitLocateUpdate(
        SkipConfigurationPoint.IntroStart,
        currentPosition(),
        duration,
        locateInsideLoadedEpisode && configuration.isEnabled,
        onUpdate,
    )
}

private fun introEndLocated(
    currentPosition: () -> Long,
    duration: Long,
    locateInsideLoadedEpisode: Boolean,
    configuration: SkipConfiguration,
    onUpdate: (SkipConfigurationUpdate) -> Unit,
) {
    emitLocateUpdate(
        SkipConfigurationPoint.IntroEnd,
        currentPosition(),
        duration,
        locateInsideLoadedEpisode && configuration.isEnabled,
        onUpdate,
    )
}

private fun outroRangeChanged(
    draft: SkipRangeDraft,
    onUpdate: (SkipConfigurationUpdate) -> Unit,
    duration: Int,
) {
    onUpdate(outroRangeUpdateFromSlider(draft.finishEditing(), duration))
}

private fun outroStartLocated(
    currentPosition: () -> Long,
    duration: Long,
    locateInsideLoadedEpisode: Boolean,
    configuration: SkipConfiguration,
    onUpdate: (SkipConfigurationUpdate) -> Unit,
) {
    emitLocateUpdate(SkipConfigurationPoint.OutroStart, currentPosition(), duration, locateInsideLoadedEpisode && configuration.isEnabled, onUpdate)
}

private fun outroEndLocated(
    currentPosition: () -> Long,
    duration: Long,
    locateInsideLoadedEpisode: Boolean,
    configuration: SkipConfiguration,
    onUpdate: (SkipConfigurationUpdate) -> Unit,
) {
    emitLocateUpdate(SkipConfigurationPoint.OutroEnd, currentPosition(), duration, locateInsideLoadedEpisode && configuration.isEnabled, onUpdate)
}

/**
 * 开关展示：开启时轨道为品牌色，关闭时为边框色，禁用时轨道和滑块都变淡。
 */
@Composable
fun SkipToggleIndicator(
    checked: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = MyukoTheme.colorScheme
    // The disabled colour takes precedence, so a disabled switch looks the same whether checked or
    // not.
    val trackColor by animateColorAsState(
        if (!enabled) colors.componentBorder.copy(alpha = 0.45f)
        else if (checked) colors.brandColor
        else colors.componentBorder,
    )
    // On a 36dp track with a 16dp knob, both 2dp (off) and 18dp (on) leave a 2dp margin at the
    // edge.
    val knobOffset by animateDpAsState(if (checked) 18.dp else 2.dp)

    Box(
        modifier = modifier
            .width(36.dp)
            .height(20.dp)
            .clip(CircleShape)
            .background(trackColor),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .offset(x = knobOffset)
                .align(Alignment.CenterStart)
                .size(16.dp)
                .clip(CircleShape)
                .background(
                    if (enabled) colors.textAndIconColorAnti
                    else colors.textAndIconColorAnti.copy(alpha = 0.55f),
                ),
        )
    }
}

private fun durationSecondsOrDefault(durationMs: Long): Int {
    // Under one second, including 0 and negative input, this falls back to 300. For example, 999
    // ms becomes 0 and then 300.
    return (durationMs / 1_000L).toInt().takeIf { it > 0 } ?: 300
}

// 仅在允许定位且时长已知时上报定位点；位置按秒计并夹在 [0, 时长] 内。
private fun emitLocateUpdate(
    point: SkipConfigurationPoint,
    currentPositionMs: Long,
    playbackDurationMs: Long,
    locateInsideLoadedEpisode: Boolean,
    onUpdate: (SkipConfigurationUpdate) -> Unit,
) {
    // If locating is off, or the duration is not yet known (zero or negative), no update is sent.
    if (!locateInsideLoadedEpisode || playbackDurationMs <= 0L) return
    val durationSeconds = playbackDurationMs / 1_000L
    // Whole seconds are used and the position is capped to the duration. For example, 125_900 ms
    // with a 120_000 ms duration reports 120 of 120.
    onUpdate(
        SkipConfigurationUpdate.Locate(
            point,
            (currentPositionMs / 1_000L).coerceIn(0L, durationSeconds).toInt(),
            durationSeconds.toInt(),
        ),
    )
}

val SkipLocateIcon: ImageVector
    get() = Icons.Filled.Place

/**
 * 列表未到底时，底部 fadeHeight 范围内的内容逐渐淡出。
 * 用 Offscreen 合成 + DstIn 把内容的不透明度乘成渐变，不依赖列表背景色。
 */
fun Modifier.scrollEdgeFade(
    state: ScrollState,
    fadeHeight: Dp,
): Modifier {
    return this
        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            drawContent()
            // Once the end is reached, nothing is masked and the last item stays fully opaque.
            if (!state.canScrollForward) return@drawWithContent
            // Capping the fade at the list's own height keeps the gradient from starting above the
            // top. For example, a 48dp fade on a 30px-tall list starts at y = 0.
            val fadePx = fadeHeight.toPx().coerceAtMost(size.height)
            drawRect(
                brush = Brush.verticalGradient(
                    colorStops = arrayOf(0f to Color.Black, 1f to Color.Transparent),
                    startY = size.height - fadePx,
                    endY = size.height,
                ),
                blendMode = BlendMode.DstIn,
            )
        }
}

private fun skipSliderScale(index: Int, total: Int): Pair<Float, Float> {
    val resolvedTotal = total.coerceAtLeast(1)
    // The total is at least 1, and the index is kept within [0, total − 1]. For example, index 5
    // with total 0 gives (0f, 1f).
    return index.coerceIn(0, resolvedTotal - 1).toFloat() to resolvedTotal.toFloat()
}

fun skipLocateButtonText(pointName: String, isStart: Boolean): String {
    return "设为$pointName${if (isStart) "起点" else "终点"}"
}

fun skipLocateButtonsFitSideBySide(
    maxWidth: Dp,
    gap: Dp,
    controlWidth: Dp,
    horizontalPadding: Dp,
): Boolean {
    // One button's width is two control widths plus icon, icon gap, gap and 2dp. For example, 60dp
    // controls with an 8dp gap give 148dp, so two buttons plus 16dp padding fit in 312dp.
    val contentWidth = controlWidth * 2f + SkipLocateIconSize + SkipLocateIconGap + gap + 2.dp
    return 2f * contentWidth + horizontalPadding <= maxWidth
}
