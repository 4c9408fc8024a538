/*
 * Chooses the starting line for a video by loading line catalogs one after another in a priority
 * order until one succeeds. invoke reads play history and the remembered line and builds the
 * order. It then picks the episode to match. When offline, it asks offlineRedirect whether another
 * line holds a completed download of that episode and puts that line first. Each load goes through
 * LoadPlayerSourcesUseCase, and only the first success is returned, as a single source.
 */
package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.shared.domain.cache.model.CacheStatus
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.playback.PlayerSelectionRepository
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers

/**
 * 首次进入详情时加载起播线路的目录。
 *
 * 线路顺序：进入时指定的线路 → 播放历史的线路 → 记住的线路 → 默认线路 → 其余线路；
 * 依次加载，第一条成功的即为起播线路，全部失败时返回第一条的错误。
 * 离线时若起播集在另一条线路有已下载的缓存，优先加载那条线路，并在结果里记下改道。
 */
class LoadInitialPlayerSourcesUseCase(
    private val loadPlayerSourcesUseCase: LoadPlayerSourcesUseCase,
    private val playHistoryRepository: PlayHistoryRepository,
    private val playerSelectionRepository: PlayerSelectionRepository,
    private val cachedPlayRepository: CachedPlayRepository,
) {
    suspend operator fun invoke(
        players: VideoDetailWithPlayers,
        initialPlayerCode: String?,
        initialEpisodeNum: Int?,
        initialEpisodeName: String?,
        online: Boolean,
    ): Either<PlaybackError, LoadInitialPlayerSourcesResult> {
        val codes = players.players.map { it.code }
        // An empty line list fails at once, which also guarantees that the ordered list below is
        // non-empty.
        if (codes.isEmpty()) return PlaybackError.Availability.PlayerUnavailable.left()
        // A failed history or remembered-line lookup counts as absent, not as an error.
        val history = playHistoryRepository.getHistoryByVideo(players.id).getOrNull()
        val remembered = playerSelectionRepository.getPlayerCode(players.id).getOrNull()
        // Codes not among the video's lines (a stale history or remembered code) are filtered out,
        // and distinct keeps the first position. For example, with lines [a,b,c], history c,
        // remembered x and default b, the order is [c,b,a].
        val ordered = (
            listOfNotNull(initialPlayerCode, history?.playerCode, remembered, players.defaultPlayerCode) + codes
            ).filter { it in codes }.distinct()
        // 指定了集时按指定的集匹配，否则按播放历史的集匹配。
        val episodeNum = initialEpisodeNum ?: history?.episodeNum?.takeIf { initialEpisodeName == null }
        val episodeName = initialEpisodeName ?: history?.episodeName?.takeIf { initialEpisodeNum == null }

        // ordered.first() cannot fail because every line code is appended to the list.
        val redirect = if (online) null else offlineRedirect(players, ordered.first(), episodeNum, episodeName)
        // The redirect target goes in front. The distinct() in the loop removes its later
        // duplicate.
        val candidates = if (redirect != null) listOf(redirect.toPlayerCode) + ordered else ordered

        var firstError: PlaybackError? = null
        for (code in candidates.distinct()) {
            val result = loadPlayerSourcesUseCase(players, code, episodeName, episodeNum)
            // onRight is inline, so this returns from invoke on the first success. The redirect is
            // reported only when the line that loaded is the redirect target.
            result.onRight { loaded ->
                return LoadInitialPlayerSourcesResult(
                    sources = listOf(loaded),
                    activePlayerCode = loaded.player.playerCode,
                    cachedPlayerRedirect = redirect?.takeIf { it.toPlayerCode == loaded.player.playerCode },
                ).right()
            }
            // Only the first line's error is kept, whatever later lines fail with.
            if (firstError == null) firstError = result.leftOrNull()
        }
        return (firstError ?: PlaybackError.Availability.PlayerUnavailable).left()
    }

    /** 离线时：起播集在首选线路没有已下载缓存、而另一条线路有时，改道到那条线路。 */
    private suspend fun offlineRedirect(
        players: VideoDetailWithPlayers,
        preferredCode: String,
        episodeNum: Int?,
        episodeName: String?,
    ): CachedPlayerRedirect? {
        // A non-numeric video id skips the redirect.
        val videoId = players.id.toLongOrNull() ?: return null
        // Caches match by episode number when one is given, and by name only when there is no
        // number.
        val done = cachedPlayRepository.listCachesByVideo(videoId).getOrNull().orEmpty()
            .filter { it.status == CacheStatus.COMPLETED && (episodeNum == null || it.episodeNum == episodeNum) }
            .filter { episodeNum != null || episodeName == null || it.episodeName == episodeName }
        // There is no redirect when nothing is downloaded or the preferred line already has this
        // episode downloaded.
        if (done.isEmpty() || done.any { it.playerCode == preferredCode }) return null
        val target = done.first()
        // The detail's current line name wins, and the name stored with the cache is the fallback.
        val targetName = players.players.firstOrNull { it.code == target.playerCode }?.name ?: target.playerName
        return CachedPlayerRedirect(
            fromPlayerCode = preferredCode,
            toPlayerCode = target.playerCode,
            toPlayerName = targetName,
            episodeNum = target.episodeNum,
        )
    }
}
