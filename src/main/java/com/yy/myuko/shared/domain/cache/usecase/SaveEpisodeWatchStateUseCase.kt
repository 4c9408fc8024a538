/*
 * Saves watch progress only for episodes that have a local cache entry; for any other episode it
 * returns Right without saving.
 */
package com.yy.myuko.shared.domain.cache.usecase

import arrow.core.Either
import arrow.core.getOrElse
import com.yy.myuko.shared.domain.cache.error.CacheError
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.playback.model.EpisodeWatchProgress
import com.yy.myuko.shared.domain.playback.repository.EpisodeWatchStateRepository

/** 记下一集的观看进度；只记本地已缓存的集（已下载页按它显示观看状态）。 */
class SaveEpisodeWatchStateUseCase(
    private val cachedPlayRepository: CachedPlayRepository,
    private val episodeWatchStateRepository: EpisodeWatchStateRepository,
) {
    suspend operator fun invoke(progress: EpisodeWatchProgress): Either<CacheError, Unit> {
        // A failed cache read counts as having no cache, so the progress is skipped and Right is
        // returned.
        val cached = cachedPlayRepository.listCachesByVideo(progress.videoId).getOrElse { emptyList() }
            .any { it.episodeNum == progress.episodeNum }
        if (!cached) return Either.Right(Unit)
        // A save failure maps to LoadFailed, the same variant used for read failures.
        return episodeWatchStateRepository.save(progress).mapLeft { CacheError.LoadFailed(it) }
    }
}
