/*
 * Keeps an immutable record of the line keys that failed for one episode; each recordFailed
 * returns a new value, and triedFor yields the set only for that same episode.
 */
package com.yy.myuko.shared.presentation.screen.episode

/**
 * 一轮线路失败内已试过的线路，按集隔离。
 */
data class ErrorLineRound(
    private val episode: ErrorLineRoundEpisode? = null,
    private val tried: Set<String> = emptySet(),
) {
    /** 记录 [episode] 的某条线路 [lineKey] 失败。换集即重开一轮，重置 tried；无效入参原样返回。 */
    fun recordFailed(
        episode: ErrorLineRoundEpisode?,
        lineKey: String?,
    ): ErrorLineRound {
        if (episode == null || lineKey.isNullOrBlank()) return this
        return ErrorLineRound(episode = episode, tried = triedFor(episode) + lineKey)
    }

    /** [episode] 本轮已试过的线路。按 (videoId, episodeNum) 换集隔离。 */
    fun triedFor(episode: ErrorLineRoundEpisode?): Set<String> =
        if (episode != null && episode == this.episode) tried else emptySet()

    companion object {
        // Empty holds no episode, so triedFor returns an empty set for any argument.
        val Empty = ErrorLineRound()
    }
}
