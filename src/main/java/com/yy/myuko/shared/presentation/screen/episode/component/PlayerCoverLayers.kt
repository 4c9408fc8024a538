/*
 * Two flags, one for the startup cover and one for the switch cover.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

internal data class PlayerCoverLayers(
    val startupCover: Boolean,
    val switchCover: Boolean,
)
