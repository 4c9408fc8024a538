/*
 * Bundles the per-player loaded sources with the active player code and an optional cached player
 * redirect.
 */
package com.yy.myuko.shared.domain.playback.usecase

data class LoadInitialPlayerSourcesResult(
    val sources: List<LoadPlayerSourcesResult>,
    val activePlayerCode: String,
    val cachedPlayerRedirect: CachedPlayerRedirect? = null,
) {
    init {
        // An empty sources list or an activePlayerCode matching no loaded player makes
        // construction throw IllegalArgumentException.
        require(sources.any { it.player.playerCode == activePlayerCode }) {
            "activePlayerCode must reference a loaded source"
        }
    }
}
