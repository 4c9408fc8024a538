package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.RangeSlider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Both sliders share these sizes, so the drag targets line up with the drawn ticks and track.
 */
private const val SkipSliderThumbWidth = 6
private const val SkipSliderHandleHeight = 12
private const val SkipSliderTrackHeight = 4
private const val DisabledSliderAlpha = 0.46f

@Composable
internal fun SkipRangeSlider(
    range: ClosedFloatingPointRange<Float>,
    enabled: Boolean,
    rangeStart: Int = 300,
    rangeEnd: Int = 0,
    activeColor: Color,
    trackColor: Color,
    tickColor: Color,
    modifier: Modifier = Modifier,
) {
    // When disabled, each colour's own alpha is scaled rather than the whole canvas, so
    // translucent inputs stay proportionally fainter.
    val displayAlpha = if (enabled) 1f else DisabledSliderAlpha
    val displayTrackColor = trackColor.copy(alpha = trackColor.alpha * displayAlpha)
    val displayActiveColor = activeColor.copy(alpha = activeColor.alpha * displayAlpha)
    val displayTickColor = tickColor.copy(alpha = tickColor.alpha * displayAlpha)
    // Semantics are cleared because this canvas only draws; input and accessibility come from
    // SkipRangeSliderInteraction.
    val displayModifier = modifier.fillMaxWidth().height(SkipSliderHandleHeight.dp).clearAndSetSemantics {}
    Canvas(modifier = displayModifier) {
        val thumbWidthPx = SkipSliderThumbWidth.dp.toPx()
        val trackHeightPx = SkipSliderTrackHeight.dp.toPx()
        val trackTopY = center.y - trackHeightPx / 2f
        // Thumb centres are inset by half a thumb width so both ends stay inside the canvas. With
        // a 200px width and a 12px thumb, the usable width is 188, the inset is 6, and a 0.5
        // fraction lands at x = 100.
        val usableDrawWidth = size.width - thumbWidthPx
        val thumbCenterInset = thumbWidthPx / 2f
        // The arguments must stay in the same order as in SkipRangeSliderInteraction, or the drawn
        // positions will drift from the drag positions.
        val (sliderMinValue, sliderMaxValue) = skipSliderScale(rangeEnd, rangeStart)
        val valueRange = sliderMaxValue - sliderMinValue
        // Values outside the scale are clamped so they draw at the track ends.
        val fractionStart = ((range.start - sliderMinValue) / valueRange).coerceIn(0f, 1f)
        val fractionEnd = ((range.endInclusive - sliderMinValue) / valueRange).coerceIn(0f, 1f)
        val startX = thumbCenterInset + usableDrawWidth * fractionStart
        val endX = thumbCenterInset + usableDrawWidth * fractionEnd
        val trackCornerRadius = CornerRadius(trackHeightPx / 2f, trackHeightPx / 2f)
        drawRoundRect(
            color = displayTrackColor,
            topLeft = Offset(thumbCenterInset, trackTopY),
            size = Size(usableDrawWidth, trackHeightPx),
            cornerRadius = trackCornerRadius,
        )
        drawRoundRect(
            color = displayActiveColor,
            topLeft = Offset(startX, trackTopY),
            size = Size(endX - startX, trackHeightPx),
            cornerRadius = trackCornerRadius,
        )
        // Ticks fill the full handle height, so they stand above the thinner track.
        listOf(startX, endX).forEach { thumbCenterX ->
            drawRoundRect(
                color = displayTickColor,
                topLeft = Offset(thumbCenterX - thumbWidthPx / 2f, 0f),
                size = Size(thumbWidthPx, size.height),
                cornerRadius = CornerRadius(thumbWidthPx / 2f, thumbWidthPx / 2f),
            )
        }
    }
}

// Fully transparent slider that only takes the drag input.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SkipRangeSliderInteraction(
    range: ClosedFloatingPointRange<Float>,
    enabled: Boolean,
    rangeStart: Int = 300,
    rangeEnd: Int = 0,
    onValueChange: (ClosedFloatingPointRange<Float>) -> Unit,
    onValueChangeFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val interactionSourceStart = remember { MutableInteractionSource() }
    val interactionSourceEnd = remember { MutableInteractionSource() }
    val sliderColors = SliderDefaults.colors(
        thumbColor = Color.Transparent,
        activeTrackColor = Color.Transparent,
        inactiveTrackColor = Color.Transparent,
        disabledThumbColor = Color.Transparent,
        disabledActiveTrackColor = Color.Transparent,
        disabledInactiveTrackColor = Color.Transparent,
    )
    // Uses the same scale as the drawn slider.
    val (sliderMinValue, sliderMaxValue) = skipSliderScale(rangeEnd, rangeStart)
    RangeSlider(
        value = range,
        onValueChange = onValueChange,
        modifier = modifier.alpha(0f),
        enabled = enabled,
        valueRange = sliderMinValue..sliderMaxValue,
        onValueChangeFinished = onValueChangeFinished,
        colors = sliderColors,
        startInteractionSource = interactionSourceStart,
        endInteractionSource = interactionSourceEnd,
        startThumb = { SkipRangeThumb(Color.Transparent) },
        endThumb = { SkipRangeThumb(Color.Transparent) },
        track = { rangeSliderState ->
            androidx.compose.material3.SliderDefaults.Track(
                rangeSliderState = rangeSliderState,
                modifier = Modifier.height(SkipSliderTrackHeight.dp),
                enabled = enabled,
                colors = sliderColors,
                drawStopIndicator = {},
                drawTick = { _, _ -> },
                thumbTrackGapSize = 0.dp,
                trackInsideCornerSize = 2.dp,
            )
        },
        steps = (sliderMaxValue - sliderMinValue).toInt() - 1,
    )
}

@Composable
private fun SkipRangeThumb(
    color: Color,
) {
    // The thumb matches the drawn tick size, so RangeSlider's track inset equals thumbCenterInset.
    Box(
        modifier = Modifier
            .size(width = SkipSliderThumbWidth.dp, height = SkipSliderHandleHeight.dp)
            .clip(CircleShape)
            .background(color),
    )
}
