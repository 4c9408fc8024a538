/*
 * Holds the UI-side catalog of one video's playback sources and each source's episode list, built
 * from domain players and episodes by the companion factory. Callers look up episodes or a player
 * by code, grow the model with withPlayer as more sources are parsed, and ask nextSwitchablePlayer
 * which remote source to fall back to. Every operation returns a new value or reads the existing
 * lists; none mutates in place.
 */
package com.yy.myuko.shared.presentation.screen.episode.model

import com.yy.myuko.shared.domain.playback.model.Episode
import com.yy.myuko.shared.domain.playback.model.Player
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.mapper.toUi
import com.yy.myuko.shared.presentation.screen.episode.mapper.toDisplayName
import com.yy.myuko.shared.presentation.screen.episode.mapper.toUiMode
import com.yy.myuko.shared.presentation.screen.episode.statemachine.isSameEpisode

data class PlayCatalogUiModel(
    val videoId: String,
    val players: List<PlayerUiItem>,
    val playerEpisodes: Map<String, List<EpisodeUiItem>>,
    val availablePlayerCodes: List<String>,
) {
    /**
     * Returns an empty list both for unknown codes and for sources whose episodes have not been
     * added yet.
     */
    fun getEpisodes(playerCode: String): List<EpisodeUiItem> =
        playerEpisodes[playerCode] ?: emptyList()

    fun getPlayer(playerCode: String): PlayerUiItem? =
        players.find { it.playerCode == playerCode }

    /**
     * Picks the next remote source after currentPlayerCode in availablePlayerCodes order, wrapping
     * around and skipping tried codes; returns null when none remain.
     */
    fun nextSwitchablePlayer(
        currentPlayerCode: String?,
        triedPlayerCodes: Set<String>,
        selection: EpisodeSelection?,
    ): String? {
        // 仅本地播放器不参与远程换源
        val localOnly = players.filter { it.isLocalOnly }.map { it.playerCode }.toSet()
        // Keeps availablePlayerCodes order, which drives the wrap-around search below; local-only
        // codes are dropped even when listed as available.
        val remoteAvailable = availablePlayerCodes.filter { it !in localOnly }
        if (remoteAvailable.isEmpty()) return null

        var tried = triedPlayerCodes
        // Because of the == true check, only sources with a loaded episode list can be marked as
        // missing the selection; a code with no entry in playerEpisodes stays eligible.
        if (selection != null) {
            // 已加载但不含所选分集的播放源视为已尝试
            val missing = remoteAvailable.filter { code ->
                code != currentPlayerCode &&
                    playerEpisodes[code]
                        ?.none { isSameEpisode(selection, it.episodeName, it.episodeNum) } == true
            }
            if (missing.isNotEmpty()) {
                tried = tried + missing
            }
        }

        val currentIndex = remoteAvailable.indexOfFirst { it == currentPlayerCode }
        // When the current source is not among the remote ones (null, local-only or unlisted), the
        // first untried remote source in list order is chosen instead.
        if (currentIndex < 0) return remoteAvailable.firstOrNull { it !in tried }

        // Example: remote [a, b, c], current b, tried {c}: distance 1 gives c (tried), distance 2
        // gives index (1+2)%3=0, so a. Distance 0, the current source, is never returned.
        for (distance in 1 until remoteAvailable.size) {
            val candidate = remoteAvailable[(currentIndex + distance) % remoteAvailable.size]
            if (candidate !in tried) return candidate
        }
        return null
    }

    override fun toString(): String {
        // Prints only player codes and episode counts instead of full items.
        val playersStr = players.joinToString(prefix = "[", postfix = "]") { it.playerCode }
        val episodesStr = playerEpisodes.entries.joinToString(prefix = "{", postfix = "}") {
            "${it.key}=${it.value.size} 集"
        }
        return "PlayCatalogUiModel(videoId=$videoId, players=$playersStr, playerEpisodes=$episodesStr, availablePlayerCodes=$availablePlayerCodes)"
    }

    /**
     * 追加一个播放源：返回新模型（原模型不变）。
     * 保证：
     *  - 播放源列表不重复（按 playerCode 去重，已存在则保留原项）；
     *  - 按 sortOrder 升序排序；
     *  - episodes 映射用最新解析结果更新。
     */
    fun withPlayer(
        playerUi: PlayerUiItem,
        episodesUi: List<EpisodeUiItem>,
    ): PlayCatalogUiModel {
        // The existing item comes first in the concatenation, so distinctBy keeps it and drops the
        // new playerUi on a repeated code, while the episode map below still replaces that code's
        // list. sortedBy is stable, so ties in sortOrder keep insertion order.
        val newPlayers = (players + playerUi)
            .distinctBy { it.playerCode }
            .sortedBy { it.sortOrder }
        val newEpisodes = playerEpisodes + (playerUi.playerCode to episodesUi)
        return copy(players = newPlayers, playerEpisodes = newEpisodes)
    }

    companion object {
        fun from(
            videoId: String,
            players: List<Player>,
            playerEpisodes: Map<String, List<Episode>>,
            availablePlayerCodes: List<String>,
        ): PlayCatalogUiModel {
            // isLoaded is true for any player that has an entry in playerEpisodes, even an empty
            // list.
            val playerItems = players.map { player ->
                PlayerUiItem(
                    id = player.id,
                    playerName = player.playerName,
                    playerCode = player.playerCode,
                    sortOrder = player.sortOrder,
                    parseModeName = player.parseMode.toDisplayName(),
                    parseMode = player.parseMode.toUiMode(),
                    parseScript = player.parseScript,
                    isLoaded = player.playerCode in playerEpisodes,
                    isLocalOnly = player.isLocalOnly,
                )
            }

            // Keys are kept as given, so episodes for codes with no matching Player are still
            // mapped.
            val episodeMap = playerEpisodes.mapValues { (_, episodes) ->
                episodes.map { episode ->
                    EpisodeUiItem(
                        episodeNum = episode.episodeNum,
                        episodeName = episode.episodeName,
                        displayName = episodeLabelOrFallback(episode.episodeName, episode.episodeNum),
                        qualities = episode.qualities.map {
                            // Each quality keeps only its converted quality and the video source's
                            // playUrl.
                            EpisodeQualityUiModel(
                                quality = it.quality.toUi(),
                                playUrl = it.videoSource.playUrl,
                            )
                        },
                        isLocalPlayable = episode.isLocalPlayable,
                    )
                }
            }

            return PlayCatalogUiModel(
                videoId = videoId,
                players = playerItems,
                playerEpisodes = episodeMap,
                availablePlayerCodes = availablePlayerCodes,
            )
        }
    }
}
