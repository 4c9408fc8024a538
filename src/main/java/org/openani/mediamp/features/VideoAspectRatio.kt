package org.openani.mediamp.features

import kotlinx.coroutines.flow.StateFlow

enum class AspectRatioMode {
    /** Whole frame visible, letterboxed. */
    FIT,
    /** Fills the view, edges cut. */
    CROP,
    /** Fills the view, frame distorted. */
    STRETCH,
}

interface VideoAspectRatio : Feature {
    val mode: StateFlow<AspectRatioMode>

    fun setMode(mode: AspectRatioMode)

    companion object Key : FeatureKey<VideoAspectRatio>
}
