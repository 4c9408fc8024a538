package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.runtime.Stable
import kotlin.math.abs

@Stable
class FlingLandingTracker {
    private var predictedPx = 0f
    private var travelledPx = 0f

    var isActive: Boolean = false
        private set

    val hasTravelled: Boolean
        get() = isActive && travelledPx > 0f

    /**
     * The result is clamped at zero, so travelling past the prediction reads as 0 remaining
     * rather than a negative value.
     */
    val remainingPx: Float
        get() = if (isActive) (predictedPx - travelledPx).coerceAtLeast(0f) else 0f

    /**
     * The direction is dropped. A zero prediction leaves the tracker inactive, so every query
     * returns false or 0 until the next start.
     */
    fun onFlingStart(predictedDisplacementPx: Float) {
        predictedPx = abs(predictedDisplacementPx)
        travelledPx = 0f
        isActive = predictedPx > 0f
    }

    fun onScrolled(deltaPx: Float) {
        if (isActive) travelledPx += abs(deltaPx)
    }

    /**
     * For example, with 40 px remaining and progress 50 this is true. Progress of zero or below
     * never counts as near.
     */
    fun isNearLanding(progressImages: Float): Boolean =
        isActive && progressImages > 0f && remainingPx <= progressImages

    fun reset() {
        isActive = false
        predictedPx = 0f
        travelledPx = 0f
    }
}
