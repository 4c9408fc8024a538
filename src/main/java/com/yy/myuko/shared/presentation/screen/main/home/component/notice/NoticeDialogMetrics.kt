/*
 * Holds the notice dialog's scale, font scale, width and height as an immutable value with
 * field-by-field equality, so instances with the same contents compare and hash equal.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.notice

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

@Immutable
class NoticeDialogMetrics internal constructor(
    val scale: Float,
    val fontScale: Float,
    val width: Dp,
    val height: Dp,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NoticeDialogMetrics) return false
        // Floats are compared with compareTo rather than ==, so NaN equals NaN and 0.0 differs
        // from -0.0, which agrees with the Float.hashCode used below.
        if (scale.compareTo(other.scale) != 0) return false
        if (fontScale.compareTo(other.fontScale) != 0) return false
        if (width != other.width) return false
        if (height != other.height) return false
        return true
    }

    override fun hashCode(): Int {
        var result = scale.hashCode()
        result = 31 * result + fontScale.hashCode()
        result = 31 * result + width.hashCode()
        result = 31 * result + height.hashCode()
        return result
    }

    override fun toString(): String = "NoticeDialogMetrics(scale=$scale, fontScale=$fontScale, width=$width, height=$height)"
}
