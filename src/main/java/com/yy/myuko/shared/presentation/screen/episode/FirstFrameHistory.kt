package com.yy.myuko.shared.presentation.screen.episode

/**
 * Data class equality compares all four fields together.
 */
data class FirstFrameHistory(
    val playerCode: String,
    val episodeName: String,
    val episodeNum: Int,
    val reachedEnd: Boolean,
)

/**
 * Index of the episode the first frame seeds from the snapshot list of [playerCode]: the route's
 * episode (when the route names no other player), else the selection on that player, else
 * the watch history on that player (the next episode once the watched one reached its end), else
 * the first episode. -1 when the list is empty.
 */
internal fun firstFrameEpisodeIndex(
    episodes: List<com.yy.myuko.shared.domain.playback.model.Episode>,
    playerCode: String,
    defaultPlayerCode: String?,
    initialPlayerCode: String?,
    initialEpisodeName: String?,
    initialEpisodeNum: Int?,
    selection: EpisodeSelection?,
    resumeFromHistory: Boolean,
    history: FirstFrameHistory?,
): Int {
    if (episodes.isEmpty()) return -1
    fun indexOf(name: String?, num: Int?): Int =
        episodes.indexOfFirst { name != null && it.episodeName == name }
            .takeIf { it >= 0 }
            ?: episodes.indexOfFirst { num != null && it.episodeNum == num }
    if ((initialEpisodeName != null || initialEpisodeNum != null) &&
        (initialPlayerCode ?: defaultPlayerCode ?: playerCode) == playerCode
    ) {
        indexOf(initialEpisodeName, initialEpisodeNum).takeIf { it >= 0 }?.let { return it }
    }
    if (selection != null && selection.playerCode == playerCode) {
        indexOf(selection.episodeName, selection.episodeNum).takeIf { it >= 0 }?.let { return it }
    }
    if (resumeFromHistory && history != null && history.playerCode == playerCode) {
        val watched = indexOf(history.episodeName, history.episodeNum)
        if (watched >= 0) return if (history.reachedEnd && watched + 1 < episodes.size) watched + 1 else watched
    }
    return 0
}
