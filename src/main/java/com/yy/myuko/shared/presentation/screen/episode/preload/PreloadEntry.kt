package com.yy.myuko.shared.presentation.screen.episode.preload

import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource

/** What the episode page holds for a preloaded neighbour episode, by episode tag. */
sealed interface PreloadEntry {
    /** The neighbour's play source is resolved; a player can be bound to it at once. */
    data class Resolved(val source: ResolvedPlaySource) : PreloadEntry
}
