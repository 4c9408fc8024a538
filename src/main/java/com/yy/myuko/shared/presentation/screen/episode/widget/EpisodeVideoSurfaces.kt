package com.yy.myuko.shared.presentation.screen.episode.widget

import org.openani.mediamp.MediampPlayer

/**
 * The placement of the episode video host and the players whose surfaces it keeps mounted.
 * A new active player gets a new placement seeded from the last one, except in a handover,
 * where the same placement keeps the old player as outgoing until the new one is drawn.
 */
internal class EpisodeVideoSurfaces {
    private var placement: EpisodeVideoPlacement? = null

    /** Surfaces the host composes: the hosted players, then a pending outgoing one. */
    var mounted: List<MediampPlayer> = emptyList()
        private set

    fun update(
        player: MediampPlayer,
        extraPlayers: List<MediampPlayer>,
        handover: Boolean,
    ): EpisodeVideoPlacement {
        val current = placement
        val next = when {
            current == null -> EpisodeVideoPlacement(player)
            current.player === player -> current
            handover -> current.also {
                // Swiping back to the outgoing player ends the handover.
                if (it.outgoing === player) {
                    it.outgoing = null
                } else {
                    it.outgoing = it.player
                }
                it.player = player
            }
            else -> EpisodeVideoPlacement(player).also { it.seedFrom(current) }
        }
        placement = next
        val hosted = (listOf(player) + extraPlayers).distinct()
        if (next.hosted != hosted) {
            next.hosted = hosted
        }
        val outgoing = next.outgoing
        mounted = if (outgoing != null && hosted.none { it === outgoing }) hosted + outgoing else hosted
        return next
    }
}
