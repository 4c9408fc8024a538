/*
 * Wraps the repository's watch-progress flow in Either for cache screens.
 */
package com.yy.myuko.shared.domain.cache.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.cache.error.CacheError
import com.yy.myuko.shared.domain.playback.model.EpisodeWatchProgress
import com.yy.myuko.shared.domain.playback.repository.EpisodeWatchStateRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/** 持续观察若干视频各集的观看进度；读取出错时发出一次 Left 后结束。 */
class ObserveEpisodeWatchStatesUseCase(
    private val repository: EpisodeWatchStateRepository,
) {
    /**
     * The explicit type arguments on map widen Right to the full Either type, so catch can emit a
     * Left into the same flow.
     */
    operator fun invoke(videoIds: List<Long>): Flow<Either<CacheError, List<EpisodeWatchProgress>>> =
        repository.observeByVideoIds(videoIds)
            .map<List<EpisodeWatchProgress>, Either<CacheError, List<EpisodeWatchProgress>>> { Either.Right(it) }
            .catch { emit(Either.Left(CacheError.LoadFailed(DomainError.Persistence(it)))) }
}
