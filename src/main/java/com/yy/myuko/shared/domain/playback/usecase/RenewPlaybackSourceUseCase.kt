/*
 * Resolves a prepared play source, renewing it first if needed. A remote source whose exchange
 * token has expired triggers a catalog lookup of the episode and a fresh quality fetch, which
 * together build a new remote source. Resolution always runs with allowLocal = false, and any Left
 * raised by bind() ends the either block early.
 */
package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playback.PlaybackResolveRepository
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.PlayCatalog
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.VideoQuality

/**
 * 播放源续期：[PreparedPlaySource.Remote] 的交换令牌已过期时，重新取该集的清晰度列表（新令牌）再解析；
 * 未过期或已就绪的源直接解析。
 */
class RenewPlaybackSourceUseCase(
    private val resolvePlaySourceUseCase: ResolvePlaySourceUseCase,
    private val playbackResolveRepository: PlaybackResolveRepository,
) {
    suspend operator fun invoke(
        prepared: PreparedPlaySource,
        catalog: PlayCatalog,
        key: EpisodeKey,
        quality: VideoQuality? = null,
    ): Either<PlaybackError, ResolvedPlaySource> = either {
        val source = if (prepared is PreparedPlaySource.Remote && prepared.isExchangeTokenExpired()) {
            val episode = catalog.getEpisodeOrError(key.playerCode, key.episodeName, key.episodeNum).bind()
            // The quality list is fetched with the catalog episode's episodeNum, not with
            // key.episodeNum.
            val qualities = playbackResolveRepository.getQualities(key.videoId, key.playerCode, episode.episodeNum).bind()
            PreparedPlaySource.Remote(qualities, quality = quality)
        } else {
            prepared
        }
        resolvePlaySourceUseCase.resolvePrepared(source, catalog, key, quality, allowLocal = false).bind()
    }
}
