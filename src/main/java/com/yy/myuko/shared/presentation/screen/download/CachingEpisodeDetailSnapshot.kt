/*
 * Holds a serializable snapshot of at most 40 episodes plus the storage footer, built through of.
 */
package com.yy.myuko.shared.presentation.screen.download

import kotlinx.serialization.Serializable

@Serializable
data class CachingEpisodeDetailSnapshot(
    val episodes: List<CachingEpisodeSnap> = emptyList(),
    val storageFooterText: String? = null,
) {
    /**
     * Blanks statusText and progress, so two snapshots that differ only in progress, such as 0.3
     * versus 0.8, give equal keys.
     */
    fun stableKey(): CachingEpisodeDetailSnapshot =
        copy(episodes = episodes.map { it.copy(statusText = "", progress = 0f) })

    companion object {
        fun of(episodes: List<CachingEpisodeUi>, storageFooterText: String?): CachingEpisodeDetailSnapshot {
            return CachingEpisodeDetailSnapshot(
                episodes = episodes.take(40).map { CachingEpisodeSnap.of(it) },
                storageFooterText = storageFooterText,
            )
        }
    }
}
