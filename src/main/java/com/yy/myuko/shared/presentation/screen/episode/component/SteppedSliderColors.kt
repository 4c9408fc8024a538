/*
 * Holds the four colours of a stepped slider as an immutable value, so Compose can treat equal
 * instances as unchanged. Equality, hashing and text all cover the same four fields.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * 分段进度条各部分的着色。
 */
@Immutable
class SteppedSliderColors(
    val trackColor: Color,
    val activeTrackColor: Color,
    val thumbColor: Color,
    val tickColor: Color,
) {
    /**
     * Compares all four colours, so two separately built instances with the same colours are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SteppedSliderColors) return false
        if (trackColor != other.trackColor) return false
        if (activeTrackColor != other.activeTrackColor) return false
        if (thumbColor != other.thumbColor) return false
        if (tickColor != other.tickColor) return false
        return true
    }

    /**
     * Folds the fields in declaration order, multiplying by 31 before each addition, so the same
     * colours in different roles usually hash differently.
     */
    override fun hashCode(): Int {
        var result = trackColor.hashCode()
        result = result * 31 + activeTrackColor.hashCode()
        result = result * 31 + thumbColor.hashCode()
        result = result * 31 + tickColor.hashCode()
        return result
    }

    /**
     * Lists every field, which makes two instances easy to tell apart in logs.
     */
    override fun toString(): String =
        "SteppedSliderColors(trackColor=$trackColor, activeTrackColor=$activeTrackColor, thumbColor=$thumbColor, tickColor=$tickColor)"
}
