/*
 * Pairs one player with its loaded episode list and an optional matched episode.
 */
package com.yy.myuko.shared.domain.playback.usecase

import com.yy.myuko.shared.domain.playback.model.Episode
import com.yy.myuko.shared.domain.playback.model.Player

data class LoadPlayerSourcesResult(
    val player: Player,
    val episodes: List<Episode>,
    val matchedEpisode: Episode?,
)
