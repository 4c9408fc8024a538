/*
 * Chooses the player and episode that playback should start with, by trying a fixed chain of
 * strategies and returning the first one that yields a selection. `invoke` runs them in this
 * order: the requested episode name on the requested player, then the requested episode number on
 * the requested or default player, then stored play history, then the default player's
 * lowest-numbered episode, then the lowest-numbered episode of the first player in catalog order
 * that has any episodes. Each strategy returns null to hand over to the next one. Only the history
 * strategy suspends, because it queries `PlayHistoryRepository`; the others read only the
 * `PlayCatalog`.
 */
package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.InitialSelectionResult
import com.yy.myuko.shared.domain.playback.model.PlayCatalog
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository

open class ResolveInitialSelectionUseCase(
    private val playHistoryRepository: PlayHistoryRepository,
) {
    private val log = logger(ResolveInitialSelectionUseCase::class.simpleName ?: "logger")

    /**
     * Explicit arguments outrank history, and history outranks catalog defaults. For example, with
     * `initialEpisodeName` null and `initialEpisodeNum`=3, step 1 is skipped and step 1.5 looks
     * for episode 3 before history is ever queried.
     */
    open suspend operator fun invoke(
        videoId: String?,
        catalog: PlayCatalog,
        initialPlayerCode: String?,
        initialEpisodeName: String?,
        initialEpisodeNum: Int?,
    ): Either<PlaybackError, InitialSelectionResult> = either {
        log.d {
            val availablePlayers = catalog.players.map { it.playerCode }
            val defaultPlayer = catalog.defaultPlayer?.playerCode
            "ResolveInitialSelectionUseCase.invoke START videoId=$videoId, initialPlayerCode=$initialPlayerCode, initialEpisodeName=$initialEpisodeName, initialEpisodeNum=$initialEpisodeNum, catalog.players=$availablePlayers, catalog.defaultPlayer=$defaultPlayer"
        }
        // The elvis chain stops at the first non-null result, so later strategies are never
        // evaluated once one succeeds; in particular, play history is not fetched when step 1 or
        // step 1.5 matches.
        matchSelectionByEpisodeName(catalog = catalog, playerCode = initialPlayerCode, episodeName = initialEpisodeName)
            ?: matchSelectionByEpisodeNum(catalog = catalog, playerCode = initialPlayerCode, episodeNum = initialEpisodeNum)
            ?: matchSelectionByPlayHistory(videoId = videoId, catalog = catalog)
            ?: matchSelectionByDefaultPlayer(catalog = catalog)
            ?: matchSelectionByFirstAvailablePlayer(catalog = catalog)
            ?: run {
                log.d { "Step 5: FAILED - no available selection" }
                // `raise` short-circuits the enclosing `either` block, so the caller receives
                // `Left(NoAvailableSelection)` only when all five strategies returned null.
                raise(PlaybackError.Availability.NoAvailableSelection)
            }
    }

    /**
     * Unlike steps 1 and 1.5, this does not check `isPlayerLoaded`. It returns null when there is
     * no default player or when that player has no episodes.
     */
    private fun matchSelectionByDefaultPlayer(
        catalog: PlayCatalog,
    ): InitialSelectionResult? {
        log.d { "Step 3: trying default player" }
        val defaultPlayer = catalog.defaultPlayer
        log.d { "Step 3: defaultPlayer=${defaultPlayer?.playerCode}" }
        if (defaultPlayer == null) return null
        // `minByOrNull` picks the lowest `episodeNum`, not the first in list order; with episodes
        // numbered 2, 1, 3 it selects 1.
        val firstEpisode = catalog.getEpisodes(defaultPlayer.playerCode).minByOrNull { it.episodeNum }
        log.d { "Step 3: first episode of default player: ${firstEpisode?.episodeName}(num=${firstEpisode?.episodeNum})" }
        if (firstEpisode == null) return null
        log.d { "Step 3: SUCCESS by default player → playerCode=${defaultPlayer.playerCode}, episodeName=${firstEpisode.episodeName}, episodeNum=${firstEpisode.episodeNum}" }
        return InitialSelectionResult(
            playerCode = defaultPlayer.playerCode,
            episodeName = firstEpisode.episodeName,
            episodeNum = firstEpisode.episodeNum,
        )
    }

    /**
     * Needs both a player code and an episode name, and the player must be loaded, before the name
     * is looked up.
     */
    private fun matchSelectionByEpisodeName(
        catalog: PlayCatalog,
        playerCode: String?,
        episodeName: String?,
    ): InitialSelectionResult? {
        if (playerCode != null && episodeName != null) {
            log.d { "Step 1: initialPlayerCode and initialEpisodeName are both non-null, trying name match" }
            if (!catalog.isPlayerLoaded(playerCode)) {
                log.d { "Step 1: player $playerCode is not loaded, skipping name match" }
                return null
            }
            val episode = catalog.getEpisodeOrError(
                playerCode = playerCode,
                episodeName = episodeName,
            ).getOrNull()
            log.d { "Step 1: name match result: episode=${episode?.episodeName}(num=${episode?.episodeNum})" }
            if (episode == null) return null
            log.d { "Step 1: SUCCESS by name match → playerCode=$playerCode, episodeName=${episode.episodeName}, episodeNum=${episode.episodeNum}" }
            return InitialSelectionResult(
                playerCode = playerCode,
                episodeName = episode.episodeName,
                episodeNum = episode.episodeNum,
            )
        }
        log.d { "Step 1: SKIP - initialPlayerCode=$playerCode, initialEpisodeName=$episodeName" }
        return null
    }

    private fun matchSelectionByEpisodeNum(
        catalog: PlayCatalog,
        playerCode: String?,
        episodeNum: Int?,
    ): InitialSelectionResult? {
        log.d { "Step 1.5: checking initialEpisodeNum=$episodeNum, initialPlayerCode=$playerCode" }
        if (episodeNum == null) {
            log.d { "Step 1.5: SKIP - initialPlayerCode=$playerCode, initialEpisodeNum=$episodeNum" }
            return null
        }
        val fallbackPlayerCode = catalog.defaultPlayer?.playerCode
        // The requested player is tried before the default one, and `distinct` drops the repeat
        // when they are the same. For example, requested "a" with default "a" gives ["a"]. A null
        // requested code leaves only the default, and if both are null the list is empty and the
        // loop never runs.
        val candidatePlayerCodes = listOfNotNull(playerCode, fallbackPlayerCode).distinct()
        for (candidatePlayerCode in candidatePlayerCodes) {
            if (!catalog.isPlayerLoaded(candidatePlayerCode)) {
                log.d {
                    "Step 1.5: player $candidatePlayerCode is not loaded, trying next candidate"
                }
                continue
            }
            val episodes = catalog.getEpisodes(candidatePlayerCode)
            log.d { "Step 1.5: episodes for player $candidatePlayerCode: ${episodes.map { "num=${it.episodeNum},name=${it.episodeName}" }}" }
            // An exact number match is required; if several episodes share the number, the first
            // in list order wins.
            val episode = episodes.firstOrNull { it.episodeNum == episodeNum }
            log.d { "Step 1.5: num match result: episode=${episode?.episodeName}(num=${episode?.episodeNum})" }
            if (episode != null) {
                log.d {
                    "Step 1.5: SUCCESS by num match → playerCode=$candidatePlayerCode, episodeName=${episode.episodeName}, episodeNum=${episode.episodeNum}"
                }
                return InitialSelectionResult(
                    playerCode = candidatePlayerCode,
                    episodeName = episode.episodeName,
                    episodeNum = episode.episodeNum,
                )
            }
            log.d {
                "Step 1.5: episodeNum=$episodeNum not found for player $candidatePlayerCode, trying next candidate"
            }
        }
        log.d {
            "Step 1.5: FAILED - episodeNum=$episodeNum not found in loaded candidate players"
        }
        return null
    }

    /**
     * Last resort: players are walked in catalog order without a loaded check, and the first
     * player whose episode list is non-empty supplies its lowest-numbered episode.
     */
    private fun matchSelectionByFirstAvailablePlayer(
        catalog: PlayCatalog,
    ): InitialSelectionResult? {
        log.d { "Step 4: fallback - iterating all players" }
        for (player in catalog.players) {
            val firstEpisode = catalog.getEpisodes(player.playerCode).minByOrNull { it.episodeNum }
            log.d { "Step 4: player=${player.playerCode}, firstEpisode=${firstEpisode?.episodeName}(num=${firstEpisode?.episodeNum})" }
            if (firstEpisode != null) {
                log.d { "Step 4: SUCCESS by fallback → playerCode=${player.playerCode}, episodeName=${firstEpisode.episodeName}, episodeNum=${firstEpisode.episodeNum}" }
                return InitialSelectionResult(
                    playerCode = player.playerCode,
                    episodeName = firstEpisode.episodeName,
                    episodeNum = firstEpisode.episodeNum,
                )
            }
        }
        return null
    }

    private suspend fun matchSelectionByPlayHistory(
        videoId: String?,
        catalog: PlayCatalog,
    ): InitialSelectionResult? {
        log.d { "Step 2: querying play history for videoId=$videoId" }
        // Local history is preferred. When `getHistoryByVideo` fails or yields nothing, the cached
        // cloud history is used instead.
        val historyResult = playHistoryRepository.getHistoryByVideo(videoId = videoId)
            .getOrNull()
            ?: playHistoryRepository.peekCachedCloudHistory(videoId = videoId)
        log.d {
            val traceHistoryResult = when {
                historyResult == null -> "null"
                else -> "playerCode=${historyResult.playerCode}, episodeName=${historyResult.episodeName}, episodeNum=${historyResult.episodeNum}"
            }
            "Step 2: history result: $traceHistoryResult"
        }
        if (historyResult == null) {
            log.d { "Step 2: SKIP - no history" }
            return null
        }
        // Candidate order is the history's own player, then the default player, then every other
        // loaded player in catalog order; `distinct` keeps each code's first position. For
        // example, history "b", default "a" and players [a, b, c] with c not loaded give ["b",
        // "a"]. An unloaded history or default player is dropped.
        val playerCodeCandidates = (
            listOfNotNull(
                historyResult.playerCode.takeIf(catalog::isPlayerLoaded),
                catalog.defaultPlayer?.playerCode?.takeIf(catalog::isPlayerLoaded),
            ) + catalog.players
                .map { it.playerCode }
                .filter(catalog::isPlayerLoaded)
            ).distinct()
        for (playerCode in playerCodeCandidates) {
            val episodes = catalog.getEpisodes(playerCode)
            // On the player recorded in history, the match falls back from name plus number, to
            // name alone, to number alone.
            val matched = if (playerCode == historyResult.playerCode) {
                episodes.firstOrNull {
                    it.episodeName == historyResult.episodeName &&
                        it.episodeNum == historyResult.episodeNum
                }
                    ?: episodes.firstOrNull { it.episodeName == historyResult.episodeName }
                    ?: episodes.firstOrNull { it.episodeNum == historyResult.episodeNum }
            } else {
                // Other players are matched by episodeNum only.
                episodes.firstOrNull { it.episodeNum == historyResult.episodeNum }
            }
            log.d { "Step 2: history match on player=$playerCode: ${matched?.episodeName}(num=${matched?.episodeNum})" }
            if (matched == null) continue

            // When the saved position is judged to be in the episode's end window, the next
            // episode is preferred so the user does not restart something already watched.
            val isNearlyFinished = hasReachedEpisodeEndWindow(
                positionMs = historyResult.playPositionMs,
                durationMs = historyResult.durationMs,
            )
            log.d {
                "Step 2: hasReachedEndWindow=$isNearlyFinished, positionMs=${historyResult.playPositionMs}, durationMs=${historyResult.durationMs}"
            }

            val selectedEpisode = if (isNearlyFinished) {
                // The next episode is looked up only on the same player, as number plus one. If
                // the match is episode 5 and episode 6 exists, 6 is chosen; otherwise the
                // selection stays on 5.
                val nextEpisode = episodes.firstOrNull { it.episodeNum == matched.episodeNum + 1 }
                log.d { "Step 2: nearly finished, nextEpisode=${nextEpisode?.episodeName}(num=${nextEpisode?.episodeNum})" }
                nextEpisode ?: matched
            } else {
                matched
            }
            log.d { "Step 2: SUCCESS by history -> playerCode=$playerCode, episodeName=${selectedEpisode.episodeName}, episodeNum=${selectedEpisode.episodeNum}" }
            return InitialSelectionResult(
                playerCode = playerCode,
                episodeName = selectedEpisode.episodeName,
                episodeNum = selectedEpisode.episodeNum,
            )
        }
        // Reached when history exists but no loaded candidate player has a matching episode, so
        // control passes on to the default-player step.
        log.d { "Step 2: SKIP - history episode is unavailable in loaded players" }
        return null
    }
}
