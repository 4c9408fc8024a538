/*
 * Loads a video's detail page by merging players cached on the device with the remote detail.
 * invoke reads the local cached players first. With none, it fetches remotely and returns
 * RemoteOnly. Otherwise it builds a detail from local metadata and returns LocalOnly when offline,
 * or LocalFirst with a deferred remote fetch. loadResolved collapses any outcome into one detail
 * and keeps the local one when the remote fetch fails. fetchRemote reuses a pending prefetch and
 * appends cached players the remote list lacks.
 */
package com.yy.myuko.shared.domain.video.usecase

import arrow.core.Either
import com.yy.myuko.core.system.network.NetworkReachability
import com.yy.myuko.shared.domain.cache.DownloadIdentityGuard
import com.yy.myuko.shared.domain.cache.model.CachedPlayerCodeInfo
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.cache.usecase.GetLocalCachedPlayersUseCase
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import com.yy.myuko.shared.domain.playback.model.ParseMode
import com.yy.myuko.shared.domain.playback.model.Player
import com.yy.myuko.shared.domain.video.VideoDetailSnapshotRepository
import com.yy.myuko.shared.domain.video.VideoRepository
import com.yy.myuko.shared.domain.video.error.VideoError
import com.yy.myuko.shared.domain.video.model.PlayerEntry
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers

/**
 * 详情页加载：有本地已缓存线路时先用本地拼出的详情（离线时只用本地），再拉远程；没有本地线路时只拉远程。
 * 远程详情里没有、本地却缓存完成的线路以 [PlayerEntry.isLocalOnly] 追加在后面。
 */
class LoadVideoDetailWithPlayersUseCase(
    private val videoRepository: VideoRepository,
    private val getLocalCachedPlayers: GetLocalCachedPlayersUseCase,
    private val cachedPlayRepository: CachedPlayRepository,
    private val networkReachability: NetworkReachability,
    private val mediaLibraryRepository: MediaLibraryRepository,
    private val snapshotRepository: VideoDetailSnapshotRepository?,
    private val downloadIdentityGuard: DownloadIdentityGuard,
) {
    suspend operator fun invoke(videoId: String): Either<VideoError, DetailLoadOutcome> {
        // A videoId that doesn't parse as a Long skips the local lookup, so the list is empty and
        // the remote-only path runs.
        val localPlayers = videoId.toLongOrNull()?.let { getLocalCachedPlayers(it) }.orEmpty()
        if (localPlayers.isEmpty()) {
            return fetchRemote(videoId, localPlayers).map { DetailLoadOutcome.RemoteOnly(it) }
        }
        val local = buildLocalDetail(videoId, localPlayers)
        // When offline with local players, no remote attempt is made, so this path never returns
        // Left.
        if (!networkReachability.isOnline()) return Either.Right(DetailLoadOutcome.LocalOnly(local))
        // The lambda captures videoId and the local list, so the caller can show the local detail
        // first. Each call of the lambda runs fetchRemote again.
        return Either.Right(DetailLoadOutcome.LocalFirst(local, fetchRemote = { fetchRemote(videoId, localPlayers) }))
    }

    /** The final detail: the remote one where it loads, else the local one when there is one. */
    suspend fun loadResolved(videoId: String): Either<VideoError, VideoDetailWithPlayers> =
        invoke(videoId).map { outcome ->
            when (outcome) {
                is DetailLoadOutcome.RemoteOnly -> outcome.detail
                is DetailLoadOutcome.LocalOnly -> outcome.detail
                is DetailLoadOutcome.LocalFirst -> outcome.fetchRemote().getOrNull() ?: outcome.local
            }
        }

    private suspend fun fetchRemote(
        videoId: String,
        localPlayers: List<CachedPlayerCodeInfo>,
    ): Either<VideoError, VideoDetailWithPlayers> {
        // A finished prefetch counts as a success. A null falls back to a direct request, whose
        // Left is returned unchanged.
        val remote = videoRepository.awaitPrefetchedVideoDetail(videoId)?.let { Either.Right(it) }
            ?: videoRepository.getVideoDetailWithPlayers(videoId)
        return remote.map { detail ->
            val remoteCodes = detail.players.map { it.code }.toSet()
            // Example: remote codes {a, b} and local {b, c} append only c, flagged local-only,
            // after a and b.
            val localOnly = localPlayers.filter { it.playerCode !in remoteCodes }
                .map { PlayerEntry(code = it.playerCode, name = it.playerName, isLocalOnly = true) }
            if (localOnly.isEmpty()) detail else detail.copy(players = detail.players + localOnly)
        }
    }

    /**
     * This is reached only with non-empty localPlayers, which means videoId already parsed as a
     * Long, so the toLong below doesn't throw.
     */
    private suspend fun buildLocalDetail(videoId: String, localPlayers: List<CachedPlayerCodeInfo>): VideoDetailWithPlayers {
        val id = videoId.toLong()
        val meta = cachedPlayRepository.getVideoMeta(id)
        // A blank or missing cached title falls back to the media library's title, then to an
        // empty string.
        val title = meta?.title?.takeIf { it.isNotBlank() } ?: mediaLibraryRepository.getVideoTitle(id).orEmpty()
        // The local cover path is preferred over the cover URL. Fields the cache lacks are zero or
        // empty, and episodeCountsUnknown marks totalEpisodes as not known.
        return VideoDetailWithPlayers(
            id = videoId,
            title = title,
            subTitle = "",
            coverUrl = meta?.coverLocalPath ?: meta?.coverUrl.orEmpty(),
            posterUrl = meta?.coverUrl.orEmpty(),
            description = "",
            tags = emptyList(),
            score = 0.0,
            totalEpisodes = 0,
            isHot = false,
            isRecommend = false,
            isExclusive = false,
            players = localPlayers.map { PlayerEntry(code = it.playerCode, name = it.playerName, isLocalOnly = true) },
            defaultAspectRatio = meta?.defaultAspectRatio,
            episodeCountsUnknown = true,
        )
    }
}

/** The playback model of a detail's player entry, as a snapshot catalog shows it before the sources load. */
fun snapshotPlayerOf(entry: PlayerEntry): Player = Player(
    id = 0,
    playerName = entry.name,
    playerCode = entry.code,
    sortOrder = 0,
    parseMode = ParseMode.ServerSide,
    parseScript = "",
    isLocalOnly = entry.isLocalOnly,
)
