package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * The controls drawn over the hosted video, recorded per presentation: [current] for the
 * presentation drawn now, [previous] for the one before, which crossfades out during a move.
 */
internal class EpisodeControlLayers(
    var current: GraphicsLayer,
    var previous: GraphicsLayer,
) {
    var presentation: EpisodeVideoPresentation? = null
    var isWideViewport: Boolean = false

    /** Video bounds of the last drawn frame. */
    var videoBounds: Rect? = null

    /** Video bounds the [previous] controls were recorded around. */
    var previousVideoBounds: Rect? = null
    var retainsPreviousContent: Boolean = false
    var hidesPreviousContent: Boolean = false
    var sharedMoveAnimated: Boolean = false
}
