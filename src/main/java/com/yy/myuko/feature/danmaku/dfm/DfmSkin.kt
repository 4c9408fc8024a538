/*
 * Scales a danmaku skin bubble's geometry to a destination size and cuts its image into nine-slice
 * patches for drawing. destinationScale and box turn the bubble's insets and slice widths into
 * destination pixels. dfmNineSlicePatches maps the grid lines of the source bitmap onto those of
 * the target, and uses fitFixed to shrink the fixed edges when the target is too small for them.
 * dfmSkinnedSpec swaps in skin colors, and dfmGradientBucketWidth rounds widths up in steps of 16.
 */
package com.yy.myuko.feature.danmaku.dfm

import kotlin.math.ceil
import kotlin.math.min

fun DanmakuSkinBubble.destinationScale(destination: Float): Float =
    destination / assetScale

fun DanmakuSkinBubble.box(destination: Float): DfmBubbleBox {
    val scale = destinationScale(destination)
    return DfmBubbleBox(
        insetLeft * scale,
        insetTop * scale,
        insetRight * scale,
        insetBottom * scale,
        (sliceLeft + sliceRight) * scale,
        (sliceTop + sliceBottom) * scale,
    )
}

/**
 * Rounds width up to a multiple of 16, with 16 as the minimum, and treats non-finite or
 * non-positive widths as 0; for example, 33 gives ceil(2.06) = 3, so 48.
 */
fun dfmGradientBucketWidth(width: Float): Int {
    val safeWidth = if (width.isFinite() && width > 0f) width else 0f
    return ceil(safeWidth / 16)
        .toInt()
        .coerceAtLeast(1) * 16
}

fun dfmNineSlicePatches(
    sourceWidth: Int,
    sourceHeight: Int,
    bubble: DanmakuSkinBubble,
    destinationScale: Float,
    targetWidthPx: Float,
    targetHeightPx: Float,
): List<DfmSlicePatch> {
    // A non-positive size on either side, or a bubble that is not drawable, yields no patches.
    if (sourceWidth <= 0 || sourceHeight <= 0 || targetWidthPx <= 0f || targetHeightPx <= 0f ||
        !bubble.isDrawable
    ) return emptyList()

    // Slice sizes are in the bubble's canvas pixels, so these ratios rescale them to the real
    // bitmap; a 200-px bitmap for a 100-px canvas doubles each slice.
    val sourceScaleX = sourceWidth.toFloat() / bubble.canvasWidthPx
    val sourceScaleY = sourceHeight.toFloat() / bubble.canvasHeightPx
    val sourceX = floatArrayOf(
        0f,
        bubble.sliceLeft * sourceScaleX,
        sourceWidth - bubble.sliceRight * sourceScaleX,
        sourceWidth.toFloat(),
    )
    val sourceY = floatArrayOf(
        0f,
        bubble.sliceTop * sourceScaleY,
        sourceHeight - bubble.sliceBottom * sourceScaleY,
        sourceHeight.toFloat(),
    )

    // Edge slices keep their scaled size unless together they exceed the target, in which case
    // both shrink by the same ratio and the middle column collapses to zero.
    val (destinationLeft, destinationRight) = fitFixed(
        bubble.sliceLeft * destinationScale,
        bubble.sliceRight * destinationScale,
        targetWidthPx,
    )
    val (destinationTop, destinationBottom) = fitFixed(
        bubble.sliceTop * destinationScale,
        bubble.sliceBottom * destinationScale,
        targetHeightPx,
    )
    val destinationX = floatArrayOf(
        0f,
        destinationLeft,
        targetWidthPx - destinationRight,
        targetWidthPx,
    )
    val destinationY = floatArrayOf(
        0f,
        destinationTop,
        targetHeightPx - destinationBottom,
        targetHeightPx,
    )

    return buildList(9) {
        // Patches come out row by row, from top-left to bottom-right, with collapsed cells left
        // out.
        for (row in 0..2) for (column in 0..2) {
            // Cells that collapse to zero width or height are skipped.
            if (sourceX[column + 1] <= sourceX[column] ||
                sourceY[row + 1] <= sourceY[row] ||
                destinationX[column + 1] <= destinationX[column] ||
                destinationY[row + 1] <= destinationY[row]
            ) continue
            add(
                DfmSlicePatch(
                    sourceX[column],
                    sourceY[row],
                    sourceX[column + 1],
                    sourceY[row + 1],
                    destinationX[column],
                    destinationY[row],
                    destinationX[column + 1],
                    destinationY[row + 1],
                ),
            )
        }
    }
}

/** Returns the spec re-colored with the skin's text and stroke colors,
 *  or the spec itself, unchanged, if nothing needs changing. */
internal fun dfmSkinnedSpec(
    spec: DfmItemSpec,
    skin: DanmakuSkinStyle?,
): DfmItemSpec {
    if (skin == null) return spec
    val target = skin.textColor ?: spec.textColor
    // Takes the skin's stroke color only when the spec already has a nonzero shadow, so text
    // without a shadow never gains one.
    val shadow = if (spec.textShadowColor != 0 && skin.strokeColor != null) {
        skin.strokeColor
    } else {
        spec.textShadowColor
    }
    if (target == spec.textColor && shadow == spec.textShadowColor) return spec
    return spec.copy(textColor = target, textShadowColor = shadow)
}

private fun fitFixed(
    first: Float,
    second: Float,
    limit: Float,
): Pair<Float, Float> {
    val required = first + second
    // A non-positive sum is returned as is, which also avoids dividing by zero below.
    if (required <= limit || required <= 0f) return first to second
    val ratio = limit / required
    val fittedFirst = first * ratio
    // Example: first 30, second 20, limit 40 give ratio 0.8, so 24 and 16; min keeps the pair from
    // going past limit through float rounding.
    return fittedFirst to min(second * ratio, limit - fittedFirst)
}
