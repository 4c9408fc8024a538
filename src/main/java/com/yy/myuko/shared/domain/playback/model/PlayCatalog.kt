/*
 * Immutable catalog of a video's lines and of the episode lists loaded so far. Queries tell apart
 * an unknown line, a known line not yet loaded and a loaded line without episodes. withPlayer
 * returns a new catalog.
 */
package com.yy.myuko.shared.domain.playback.model

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.shared.domain.playback.error.PlaybackError

/**
 * 一个视频的播放目录：全部线路，以及已加载线路的剧集（按 playerCode）。
 * 不在 [playerEpisodes] 里的线路视为未加载。
 */
data class PlayCatalog(
    val videoId: String,
    val players: List<Player>,
    val playerEpisodes: Map<String, List<Episode>> = emptyMap(),
) {
    /** 默认线路：排序最靠前的一条。 */
    val defaultPlayer: Player?
        get() = players.minByOrNull { it.sortOrder }

    /**
     * First match by playerCode; later entries with the same code are never returned.
     */
    fun getPlayer(playerCode: String): Player? = players.find { it.playerCode == playerCode }

    fun getPlayerOrError(playerCode: String): Either<PlaybackError, Player> =
        getPlayer(playerCode)?.right() ?: PlaybackError.Availability.PlayerUnavailable.left()

    /**
     * A line loaded with an empty list still counts as loaded.
     */
    fun isPlayerLoaded(playerCode: String): Boolean = playerEpisodes.containsKey(playerCode)

    fun getEpisodes(playerCode: String): List<Episode> = playerEpisodes[playerCode].orEmpty()

    /** 先按集名找，集名缺省或找不到时按集数找。 */
    fun getEpisodeOrError(
        playerCode: String,
        episodeName: String? = null,
        episodeNum: Int? = null,
    ): Either<PlaybackError, Episode> {
        // Errors come in this order: unknown line, not loaded, no episodes, then episode not
        // found.
        val player = getPlayer(playerCode) ?: return PlaybackError.Availability.PlayerUnavailable.left()
        if (!isPlayerLoaded(playerCode)) return PlaybackError.Availability.PlayerNotLoaded(player.playerName).left()
        val episodes = getEpisodes(playerCode)
        if (episodes.isEmpty()) return PlaybackError.Availability.NoEpisodes(player.playerName).left()
        // A name that matches nothing falls back to the number: with name "EP1" absent and num 1
        // present, the episode numbered 1 is returned.
        val episode = episodeName?.let { name -> episodes.find { it.episodeName == name } }
            ?: episodeNum?.let { num -> episodes.find { it.episodeNum == num } }
        // The not-found error names the episode by its name, else its number, else an empty
        // string.
        return episode?.right()
            ?: PlaybackError.Availability.EpisodeNotFound(player.playerName, episodeName ?: episodeNum?.toString().orEmpty()).left()
    }

    /** 换上（或加入）一条线路及其剧集。 */
    fun withPlayer(player: Player, episodes: List<Episode>): PlayCatalog = copy(
        players = if (players.any { it.playerCode == player.playerCode }) {
            // Replacing keeps the line at its place in the list.
            players.map { if (it.playerCode == player.playerCode) player else it }
        } else {
            // A new line goes to the end; either way its episodes replace any held for that code.
            players + player
        },
        playerEpisodes = playerEpisodes + (player.playerCode to episodes),
    )
}
