package com.yy.myuko.shared.presentation.screen.episode

/** What the last class preload for the episode entry cost: its time and how many classes loaded or failed. */
data class EpisodeEntryPrewarmCost(
    val classPreloadCostMs: Long,
    val classesLoaded: Int,
    val classesFailed: Int,
)

/** The latest episode-entry prewarm cost of this process; the episode screen reads it on entry. */
object EpisodeEntryPrewarmCosts {
    @Volatile
    var latest: EpisodeEntryPrewarmCost? = null
        private set

    fun setLatest(cost: EpisodeEntryPrewarmCost) {
        latest = cost
    }
}
