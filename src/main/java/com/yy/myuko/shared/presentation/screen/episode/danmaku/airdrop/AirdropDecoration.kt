package com.yy.myuko.shared.presentation.screen.episode.danmaku.airdrop

import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate

import com.yy.myuko.feature.danmaku.ui.DanmakuDecoration

/**
 * Airdrop ("空降") influencer decoration.
 *
 * Lays a paper-plane vector icon at the comment text's left edge. The front layer
 * only paints the icon; the engine owns text placement and sizing.
 *
 * @param iconSizePx The plane's side length; the raw 24×24 path box is scaled to it.
 * @param gapPx Blank space kept between the icon and the comment text.
 */
internal class AirdropDecoration(
    val iconSizePx: Int,
    private val gapPx: Int,
) : DanmakuDecoration {

    /**
     * Leading width the engine reserves before the text, so the icon and the gap never overlap it.
     */
    override val extraStartPx: Int = gapPx + iconSizePx
    override var extraEndPx: Int = 0
        private set

    /**
     * Built once per decoration at the final icon size, so drawing does no scaling.
     */
    private val plane = airdropPlanePath(iconSizePx.toFloat())
    private val fold = airdropFoldPath(iconSizePx.toFloat())
    /**
     * The stroke is 8% of the icon side and never under 1px: an 18px icon gets a 1.44px outline, a
     * 10px icon gets 1px.
     */
    private val strokeWidth = (iconSizePx * 0.08f).coerceAtLeast(1f)

    override fun DrawScope.drawFront(x: Float, y: Float, width: Int, height: Int) {
        val (left, top) = iconTopLeft(x, y, height)
        translate(left, top) {
            // Logo fill.
            drawPath(plane, AirdropIconFill)
            // Outline: the whole closed plane, then the small fold segment.
            drawPath(
                plane,
                AirdropIconStroke,
                style = Stroke(width = strokeWidth, join = StrokeJoin.Round),
            )
            drawPath(
                fold,
                AirdropIconStroke,
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
            )
        }
    }

    /**
     * No background is drawn; only the icon is painted.
     */
    override fun DrawScope.drawBehind(x: Float, y: Float, width: Int, height: Int) = Unit
}
