/*
 * Computes the pixel geometry for drawing a text bubble: the padding that stroke and shadow need,
 * the smallest size a nine-slice frame can take at a given scale, the width to measure text at,
 * the bubble's size and text offset, and the nine source-to-target rectangles that stretch the
 * frame image. The functions are pure and share no state, and the outputs of
 * calculateTextEffectInsets and calculateNineSliceMinimumSize match the inputs of
 * calculateTextBubbleGeometry. Invalid arguments fail fast through require with
 * IllegalArgumentException.
 */
package com.yy.myuko.feature.textbubble

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import com.yy.myuko.feature.textbubble.model.TextBubbleAlignment
import com.yy.myuko.feature.textbubble.model.TextBubbleNineSlice
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Bubble size is the text plus both inset sets, raised to the nine-slice minimum, with only the
 * width capped. Leftover room inside the content insets is split by alignment horizontally and
 * always centred vertically. Example: text 100x20, content insets 10 per side, effect insets 2 per
 * side, minimum 60x60, max 200, Center gives a 124x60 bubble with a 104x40 content area, spare 0
 * and 16, and a text offset of (12, 20).
 */
fun calculateTextBubbleGeometry(
    textSize: IntSize,
    contentInsets: TextBubblePixelInsets,
    effectInsets: TextBubblePixelInsets,
    nineSliceMinSize: IntSize,
    maxBubbleWidth: Int,
    alignment: TextBubbleAlignment,
    layoutDirection: LayoutDirection,
): TextBubbleLayoutGeometry {
    require(textSize.width >= 0 && textSize.height >= 0) { "文字尺寸不得小于 0" }
    require(nineSliceMinSize.width >= 0 && nineSliceMinSize.height >= 0) {
        "九宫最小尺寸不得小于 0"
    }
    // Keeps the coerceAtLeast/coerceAtMost chain consistent; if the request exceeds the cap, the
    // width becomes maxBubbleWidth.
    require(maxBubbleWidth >= nineSliceMinSize.width) { "最大气泡宽度不得小于九宫最小宽度" }
    val requestedWidth =
        textSize.width +
            contentInsets.horizontal +
            effectInsets.horizontal
    val requestedHeight =
        textSize.height +
            contentInsets.vertical +
            effectInsets.vertical
    val bubbleWidth =
        requestedWidth
            .coerceAtLeast(nineSliceMinSize.width)
            .coerceAtMost(maxBubbleWidth)
    // Height has no upper bound, so extra text lines always grow the bubble.
    val bubbleHeight =
        requestedHeight
            .coerceAtLeast(nineSliceMinSize.height)
    val textContentWidth =
        (bubbleWidth - contentInsets.horizontal).coerceAtLeast(0)
    val textContentHeight =
        (bubbleHeight - contentInsets.vertical).coerceAtLeast(0)
    val visualTextWidth = textSize.width + effectInsets.horizontal
    val visualTextHeight = textSize.height + effectInsets.vertical
    // Clamped to 0 when the width was capped, which leaves the text at the start insets for every
    // alignment.
    val horizontalSpare =
        (textContentWidth - visualTextWidth).coerceAtLeast(0)
    val verticalSpare =
        (textContentHeight - visualTextHeight).coerceAtLeast(0)
    // The fraction of the spare space placed before the text; Start and End swap sides under
    // right-to-left layout.
    val horizontalFactor = when (alignment) {
        TextBubbleAlignment.Start -> {
            if (layoutDirection == LayoutDirection.Ltr) 0f else 1f
        }
        TextBubbleAlignment.Center -> 0.5f
        TextBubbleAlignment.End -> {
            if (layoutDirection == LayoutDirection.Ltr) 1f else 0f
        }
    }
    // The effect's left and top insets are added so the stroke and shadow fit inside the content
    // area, with the glyphs drawn after them.
    return TextBubbleLayoutGeometry(
        bubbleSize = IntSize(bubbleWidth, bubbleHeight),
        textOffset = IntOffset(
            x = contentInsets.left +
                effectInsets.left +
                (horizontalSpare * horizontalFactor).roundToInt(),
            y = contentInsets.top +
                effectInsets.top +
                (verticalSpare * 0.5f).roundToInt(),
        ),
    )
}

/**
 * Example: natural 300, extra 40, max 200 gives 160, so text wraps before the bubble would pass
 * its cap.
 */
fun calculateTextMeasureWidth(
    naturalWidth: Int,
    horizontalExtra: Int,
    maxBubbleWidth: Int,
): Int {
    require(naturalWidth >= 0) { "文字自然宽度不得小于 0" }
    require(horizontalExtra >= 0) { "水平额外空间不得小于 0" }
    // Strict inequality guarantees a positive width is left for the text.
    require(maxBubbleWidth > horizontalExtra) { "最大气泡宽度必须大于水平额外空间" }
    return naturalWidth.coerceAtMost(maxBubbleWidth - horizontalExtra)
}

/**
 * Each side takes the larger of half the stroke width and how far the blurred shadow reaches on
 * that side: an offset toward the side adds to the blur, one away subtracts. Values are rounded
 * up. Example: stroke 4, dx 3, dy 0, blur 2 gives left 2, top 2, right 5, bottom 2.
 */
fun calculateTextEffectInsets(
    strokeWidthPx: Float,
    shadowDxPx: Float,
    shadowDyPx: Float,
    shadowBlurRadiusPx: Float,
): TextBubblePixelInsets {
    require(strokeWidthPx.isFinite() && strokeWidthPx >= 0f) {
        "描边宽度必须是非负有限数"
    }
    require(shadowDxPx.isFinite() && shadowDyPx.isFinite()) {
        "阴影偏移必须是有限数"
    }
    require(shadowBlurRadiusPx.isFinite() && shadowBlurRadiusPx >= 0f) {
        "阴影模糊半径必须是非负有限数"
    }
    val stroke = strokeWidthPx / 2f
    return TextBubblePixelInsets(
        left = max(
            stroke,
            shadowBlurRadiusPx - shadowDxPx,
        ).ceilInt(),
        top = max(
            stroke,
            shadowBlurRadiusPx - shadowDyPx,
        ).ceilInt(),
        right = max(
            stroke,
            shadowDxPx + shadowBlurRadiusPx,
        ).ceilInt(),
        bottom = max(
            stroke,
            shadowDyPx + shadowBlurRadiusPx,
        ).ceilInt(),
    )
}

/**
 * The fixed borders cannot shrink, so their scaled sum is the floor. Example: left 10, right 12,
 * scale 1.5 gives width 33.
 */
fun calculateNineSliceMinimumSize(
    nineSlice: TextBubbleNineSlice,
    sourceToTargetScale: Float,
): IntSize {
    require(sourceToTargetScale.isFinite() && sourceToTargetScale > 0f) {
        "源目标倍率必须大于 0"
    }
    return IntSize(
        width = (((nineSlice.leftPx + nineSlice.rightPx) * sourceToTargetScale).ceil()),
        height = (((nineSlice.topPx + nineSlice.bottomPx) * sourceToTargetScale).ceil()),
    )
}

/**
 * Cuts the source and the target into 3x3 grids at four coordinates per axis. Corner cells keep
 * their scaled size, while the middle row and column stretch to fill the rest.
 */
fun calculateNineSlicePatches(
    sourceSize: Size,
    nineSlice: TextBubbleNineSlice,
    targetSize: Size,
    sourceToTargetScale: Float,
): List<NineSlicePatch> {
    require(sourceSize.width > 0f && sourceSize.height > 0f) { "源图片尺寸必须大于 0" }
    require(sourceToTargetScale.isFinite() && sourceToTargetScale > 0f) {
        "源目标倍率必须大于 0"
    }
    val sourceXs = floatArrayOf(
        0f,
        nineSlice.leftPx,
        sourceSize.width - nineSlice.rightPx,
        sourceSize.width,
    )
    val sourceYs = floatArrayOf(
        0f,
        nineSlice.topPx,
        sourceSize.height - nineSlice.bottomPx,
        sourceSize.height,
    )
    val targetLeft = nineSlice.leftPx * sourceToTargetScale
    val targetTop = nineSlice.topPx * sourceToTargetScale
    val targetRight = nineSlice.rightPx * sourceToTargetScale
    val targetBottom = nineSlice.bottomPx * sourceToTargetScale
    // Without this check the middle target cells would get a negative extent.
    require(
        targetSize.width >= targetLeft + targetRight &&
            targetSize.height >= targetTop + targetBottom,
    ) { "目标尺寸不得小于九宫固定区域之和" }
    val targetXs = floatArrayOf(
        0f,
        targetLeft,
        targetSize.width - targetRight,
        targetSize.width,
    )
    val targetYs = floatArrayOf(
        0f,
        targetTop,
        targetSize.height - targetBottom,
        targetSize.height,
    )
    // Patches are in row-major order, so index row * 3 + column; index 0 is the top-left corner.
    return buildList(9) {
        for (row in 0 until 3) {
            for (column in 0 until 3) {
                add(
                    NineSlicePatch(
                        source = Rect(
                            left = sourceXs[column],
                            top = sourceYs[row],
                            right = sourceXs[column + 1],
                            bottom = sourceYs[row + 1],
                        ),
                        target = Rect(
                            left = targetXs[column],
                            top = targetYs[row],
                            right = targetXs[column + 1],
                            bottom = targetYs[row + 1],
                        ),
                    ),
                )
            }
        }
    }
}

/**
 * Rounds toward positive infinity before truncating, so 2.1 becomes 3.
 */
private fun Float.ceil(): Int = ceil(this).toInt()

private fun Float.ceilInt(): Int = ceil(this).toInt()
