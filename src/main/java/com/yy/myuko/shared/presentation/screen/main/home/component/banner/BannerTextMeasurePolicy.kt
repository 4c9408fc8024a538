/*
 * Measures one string with a TextMeasurer and reports its size and first and last baselines to
 * Compose layout, without placing any children. The intrinsic queries and the real measure pass
 * all go through layoutFor, so they share the same style, maxLines and overflow. Only measure
 * writes its result into holder, so holder keeps the latest real layout pass rather than an
 * intrinsic probe. The measurables lists are ignored.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * 배너 텍스트를 측정하며 매 측정의 레이아웃 결과를 [holder]에 기록하는 MeasurePolicy.
 */
private class BannerTextMeasurePolicy(
    private val measurer: TextMeasurer,
    private val text: String,
    private val style: TextStyle,
    private val maxLines: Int,
    private val overflow: TextOverflow,
    private val holder: BannerTextLayoutHolder,
) : MeasurePolicy {
    /**
     * Passes this scope as the density and uses its layoutDirection, so results follow the current
     * screen density and text direction; softWrap is always on.
     */
    private fun IntrinsicMeasureScope.layoutFor(constraints: Constraints): TextLayoutResult = measurer.measure(
        text = text,
        style = style,
        maxLines = maxLines,
        softWrap = true,
        overflow = overflow,
        layoutDirection = layoutDirection,
        constraints = constraints,
        density = this,
    )

    /**
     * Width intrinsics measure with unbounded Constraints(), so the given height is ignored. ceil
     * rounds a fractional width up, for example 120.3 becomes 121, where toInt alone would give
     * 120.
     */
    override fun IntrinsicMeasureScope.minIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int): Int =
        ceil(layoutFor(Constraints()).multiParagraph.intrinsics.minIntrinsicWidth).toInt()

    /**
     * Height intrinsics wrap the text at the given width, so line breaks and maxLines apply.
     */
    override fun IntrinsicMeasureScope.minIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int,
    ): Int = layoutFor(Constraints(maxWidth = width)).size.height

    override fun IntrinsicMeasureScope.maxIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int,
    ): Int = ceil(layoutFor(Constraints()).multiParagraph.intrinsics.maxIntrinsicWidth).toInt()

    override fun IntrinsicMeasureScope.maxIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int,
    ): Int = layoutFor(Constraints(maxWidth = width)).size.height

    /**
     * The measurement follows the incoming constraints.
     */
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val result = layoutFor(constraints)
        // The holder is set on every measure pass, before the layout is returned.
        holder.layout = result
        val width = result.size.width.coerceIn(constraints.minWidth, constraints.maxWidth)
        // Clamping lets minimum constraints win. For example, text 40 high under minHeight 48
        // reports 48.
        val height = result.size.height.coerceIn(constraints.minHeight, constraints.maxHeight)
        // The placement block is empty because there are no children; the baselines are exposed
        // for baseline alignment.
        return layout(
            width,
            height,
            mapOf(
                FirstBaseline to result.firstBaseline.roundToInt(),
                LastBaseline to result.lastBaseline.roundToInt(),
            ),
        ) {}
    }
}
