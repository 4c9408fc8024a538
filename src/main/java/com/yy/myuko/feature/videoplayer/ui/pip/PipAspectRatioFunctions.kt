/*
 * Fits rects to a target aspect ratio and chooses which ratio PiP uses. fitIn keeps the
 * container's full extent on its limiting side and centers the other. resolvePipAspectRatio walks
 * a chain from the requested ratio to the measured fallback, then the source rect, then 16:9, so
 * it never returns null.
 */
@file:JvmName("PipAspectRatioKt")

package com.yy.myuko.feature.videoplayer.ui.pip

import androidx.compose.ui.geometry.Rect

/**
 * Computes a rect with a specific aspect ratio, centered in the given container.
 * Returns the container itself if the ratio or the container is invalid.
 */
fun PipAspectRatio.fitIn(container: Rect): Rect {
    if (!isValid || container.width <= 0f || container.height <= 0f) return container

    val currentRatio = container.width / container.height
    // For example, 16:9 in a 400x200 container: 2 > 1.778, so the width becomes 355.6 with 22.2
    // trimmed from each side.
    return if (currentRatio > value) {
        // Container is wider than the target aspect ratio: shrink horizontally and center
        val width = container.height * value
        val horizontalOffset = (container.width - width) / 2
        val left = container.left + horizontalOffset
        Rect(
            left,
            container.top,
            width + left,
            container.bottom
        )
    } else {
        // Container is taller than the target aspect ratio: shrink vertically and center
        val height = container.width / value
        val verticalOffset = (container.height - height) / 2
        val top = container.top + verticalOffset
        Rect(
            container.left,
            top,
            container.right,
            height + top
        )
    }
}

fun resolvePipAspectRatio(
    requested: PipAspectRatio?,
    fallback: PipAspectRatio?,
    sourceRect: Rect,
): PipAspectRatio =
    requested?.takeIf { it.isValid } // 请求值优先
        ?: fallback?.takeIf { it.isValid } // 测量值次之
        ?: PipAspectRatio.fromRect(sourceRect) // 最后退到源矩形
        ?: PipAspectRatio.Default // 全部无效才用默认 16:9
