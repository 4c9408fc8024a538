/*
 * Fetches an episode's qualities from the playback repository and wraps each one as a download
 * option.
 */
package com.yy.myuko.shared.domain.download.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.model.DownloadQualityOption
import com.yy.myuko.shared.domain.playback.PlaybackResolveRepository
import com.yy.myuko.shared.domain.playback.error.PlaybackError

/** 选集页下载前可选的清晰度：取该集播放源的清晰度列表，带上源地址与取流格式。 */
class GetDownloadEpisodeQualitiesUseCase(
    private val playbackResolveRepository: PlaybackResolveRepository,
) {
    /**
     * Every option shares one source address, and its format is the injected format when present,
     * otherwise the play mode. LoginRequired becomes UserNotLoggedIn; any other playback error
     * becomes StartDownloadFailed with that error's message.
     */
    suspend operator fun invoke(
        videoId: Long,
        playerCode: String,
        episodeNumber: Int,
    ): Either<DownloadError, List<DownloadQualityOption>> =
        playbackResolveRepository.getQualities(videoId.toString(), playerCode, episodeNumber)
            .map { result ->
                result.qualities.map { quality ->
                    DownloadQualityOption(quality, sourceUrl = result.originalUrl, sourceFormat = result.injectFormat ?: result.playMode)
                }
            }
            .mapLeft { error ->
                if (error == PlaybackError.LoginRequired) DownloadError.UserNotLoggedIn else DownloadError.StartDownloadFailed(error.message)
            }
}
