/*
 * Records one buffering change of a player with an optional network snapshot; the synthetic and
 * continuation flags default to false.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkSnapshot

import org.openani.mediamp.MediampPlayer

internal data class BufferingEdgeFact(
    val player: MediampPlayer,
    val buffering: Boolean,
    val networkSnapshot: PlaybackNetworkSnapshot?,
    val synthetic: Boolean = false,
    val continuation: Boolean = false,
)
