package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

/**
 * The video region's cover content: whether it is visible, the boxed aspect ratio of the vertical
 * frame, and whether a gradient fallback is shown.
 */
internal data class VerticalVideoCoverLayer(
    val visible: Boolean,
    val boxedAspectRatio: Float?,
    val gradientFallback: Boolean,
)
