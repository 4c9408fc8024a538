/*
 * Holds a PiP aspect ratio as integer width and height, with its float value and a check that both
 * sides are positive. The factories return null instead of an invalid ratio, and Default supplies
 * 16:9.
 */
package com.yy.myuko.feature.videoplayer.ui.pip

import androidx.compose.ui.geometry.Rect

data class PipAspectRatio(
    val width: Int,
    val height: Int,
) {
    val value: Float get() = width.toFloat() / height

    val isValid: Boolean get() = width > 0 && height > 0

    companion object {
        val Default: PipAspectRatio = PipAspectRatio(16, 9)

        fun fromVideoSize(width: Int, height: Int): PipAspectRatio? =
            PipAspectRatio(width, height).takeIf { it.isValid }

        fun fromRect(rect: Rect): PipAspectRatio? =
            PipAspectRatio(rect.width.toInt(), rect.height.toInt()).takeIf { it.isValid }
    }
}
