/*
 * Turns a cast queue's current episode into media a device can play. The injected playSource is
 * called first for the queue's own line; on route-level failures, the other loaded lines are tried
 * in catalog order. The outcome becomes either a CastError or the media together with the queue,
 * with the line that worked and the chosen quality written back. The start position comes from the
 * continueWatching lookup.
 */
package com.yy.myuko.shared.domain.cast.usecase

import arrow.core.Either
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.shared.domain.cast.CastMedia
import com.yy.myuko.shared.domain.cast.CastPlaybackCredentials
import com.yy.myuko.shared.domain.cast.CastPlaybackQueue
import com.yy.myuko.shared.domain.cast.error.CastError
import com.yy.myuko.shared.domain.cast.toCastLocalMediaOrNull
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.usecase.ContinueWatchingPosition

/**
 * Availability errors and Load.Unavailable errors of kind ResourceUnavailable or ResourceNotFound
 * allow trying another line; any other error ends the fallback loop.
 */
internal fun allowsCastRouteFallback(error: PlaybackError): Boolean = when (error) {
    is PlaybackError.Availability -> true
    is PlaybackError.Load.Unavailable -> error.kind == PlaybackError.Load.UnavailableKind.ResourceUnavailable ||
        error.kind == PlaybackError.Load.UnavailableKind.ResourceNotFound
    else -> false
}

fun CastPlaybackQueue.episodeKey(): EpisodeKey = EpisodeKey(
    videoId = videoId,
    playerCode = playerCode,
    episodeName = episodeName,
    episodeNum = episodeNum,
)

/**
 * For example, video title "A" with episode name "EP1" gives "A EP1"; a blank episode name gives
 * just "A".
 */
fun CastPlaybackQueue.displayTitle(): String = if (episodeName.isBlank()) videoTitle else "$videoTitle $episodeName"

/**
 * Only VipRequired maps to a quality error; every other playback error keeps its message as
 * PlaybackUnavailable.
 */
internal fun PlaybackError.toCastError(queue: CastPlaybackQueue): CastError = when (this) {
    is PlaybackError.Quality.VipRequired -> CastError.QualityUnavailable(queue.quality.code, "", true)
    else -> CastError.PlaybackUnavailable(message)
}

/** 把投屏队列的当前集解析成可投放的媒体。 */
interface CastQueueMediaResolver {
    suspend fun resolve(queue: CastPlaybackQueue, credentials: CastPlaybackCredentials?): Either<CastError, ResolvedCastQueueMedia>
}

/**
 * 先按队列的线路解析；线路不可用（[allowsCastRouteFallback]）时依次试 catalog 里的其它线路，
 * 换到的线路写回队列。起播位置取续播记录（没有时从头）。
 */
class ResolveCastQueueMediaUseCase(
    private val playSource: suspend (CastPlaybackQueue, CastPlaybackCredentials?) -> Either<PlaybackError, ResolvedPlaySource>,
    private val continueWatching: suspend (EpisodeKey) -> ContinueWatchingPosition?,
) : CastQueueMediaResolver {
    override suspend fun resolve(
        queue: CastPlaybackQueue,
        credentials: CastPlaybackCredentials?,
    ): Either<CastError, ResolvedCastQueueMedia> {
        // Candidates follow sortOrder, skip the queue's own line and any line whose player is not
        // loaded, so each line is tried at most once.
        val otherLines = queue.playCatalog.players
            .sortedBy { it.sortOrder }
            .map { it.playerCode }
            .filter { it != queue.playerCode && queue.playCatalog.isPlayerLoaded(it) }
        var current = queue
        var result = playSource(current, credentials)
        for (playerCode in otherLines) {
            // A success ends the loop, so further lines are tried only while calls keep failing.
            val error = result.leftOrNull() ?: break
            if (!allowsCastRouteFallback(error)) break
            // Each candidate is copied from the original queue, and preferredPlayerCode is set
            // too, so the line that is used is written back.
            val candidate = queue.copy(playerCode = playerCode, preferredPlayerCode = playerCode)
            // The episode must exist on the other line under the same identity.
            if (candidate.playCatalog.getEpisodeOrError(playerCode, queue.episodeName, queue.episodeNum).isLeft()) continue
            // current moves only when a call is actually made, so errors and the episode key
            // always refer to the last line tried.
            current = candidate
            result = playSource(current, credentials)
        }
        return result.fold(
            { error -> Either.Left(error.toCastError(current)) },
            { source ->
                val startMillis = continueWatching(current.episodeKey())?.positionMs?.coerceAtLeast(0L) ?: 0L
                // The start position is the continue-watching position clamped to at least 0, or 0
                // when there is none; a playable with no castable form yields MediaUnavailable.
                val media = source.currentPlayable.toCastMedia(current.displayTitle(), startMillis)
                    ?: return Either.Left(CastError.MediaUnavailable)
                // An out-of-range selected index gives null, so the queue keeps its previous
                // quality.
                val selected = source.qualityOptions.getOrNull(source.selectedQualityIndex)?.quality
                Either.Right(ResolvedCastQueueMedia(current.copy(quality = selected ?: current.quality), media))
            },
        )
    }
}

/**
 * Remote media is used as is, CloudVod only through a non-blank fallbackUrl, and local kinds carry
 * local media with an empty url; any null here becomes MediaUnavailable.
 */
private fun Playable.toCastMedia(title: String, startPositionMillis: Long): CastMedia? = when (this) {
    is Playable.Remote -> CastMedia(url = url, headers = headers, title = title, startPositionMillis = startPositionMillis)
    is Playable.CloudVod -> fallbackUrl.takeIf { it.isNotBlank() }?.let {
        CastMedia(url = it, headers = fallbackHeaders, title = title, startPositionMillis = startPositionMillis)
    }
    is Playable.Local, is Playable.LocalHls -> toCastLocalMediaOrNull()?.let { local ->
        CastMedia(url = "", title = title, startPositionMillis = startPositionMillis, localMedia = local)
    }
}
