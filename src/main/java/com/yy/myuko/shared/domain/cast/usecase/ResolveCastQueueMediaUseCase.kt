package com.yy.myuko.shared.domain.cast.usecase

import com.yy.myuko.shared.domain.cast.CastPlaybackQueue
import com.yy.myuko.shared.domain.cast.error.CastError
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playback.error.PlaybackError

/**
 * Only availability failures and missing or unavailable resources allow trying another route;
 * every other playback error returns false.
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
 * A blank episode name yields the video title alone, with no trailing space.
 */
fun CastPlaybackQueue.displayTitle(): String = if (episodeName.isBlank()) videoTitle else "$videoTitle $episodeName"

internal fun PlaybackError.toCastError(queue: CastPlaybackQueue): CastError = when (this) {
    is PlaybackError.Quality.VipRequired -> CastError.QualityUnavailable(queue.quality.code, "", true)
    else -> CastError.PlaybackUnavailable(message)
}
