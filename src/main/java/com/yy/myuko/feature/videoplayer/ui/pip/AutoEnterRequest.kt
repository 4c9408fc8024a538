/*
 * Bundles whether PiP auto-enter is on with its requested aspect ratio and the on-screen source
 * rect.
 */
package com.yy.myuko.feature.videoplayer.ui.pip

import androidx.compose.ui.geometry.Rect

internal data class AutoEnterRequest(
    val enabled: Boolean,
    val aspectRatio: PipAspectRatio?,
    val sourceRect: Rect,
)
