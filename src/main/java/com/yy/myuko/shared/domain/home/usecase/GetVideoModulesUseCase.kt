/*
 * Loads a category's video modules and falls back to the local cache only on a network error;
 * cached() reads that cache directly.
 */
package com.yy.myuko.shared.domain.home.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.mapLeftGenericError
import com.yy.myuko.shared.domain.home.model.VideoModulesResult
import com.yy.myuko.shared.domain.home.repository.HomeRepository

/** 分类的视频模块；网络失败时退回本地缓存（isCacheFallback）。 */
class GetVideoModulesUseCase(private val repository: HomeRepository) {
    /**
     * A success or a non-network error comes back as it came. A network error comes back as the
     * cached copy, or as the original error when the cache is empty.
     */
    suspend operator fun invoke(categoryId: String): Either<GenericError, VideoModulesResult> =
        repository.getVideoModules(categoryId).mapLeftGenericError().let { result ->
            val error = result.leftOrNull() ?: return result
            if (error !is GenericError.Network) return result
            // The fallback flag is set on a copy so callers can tell cached data from a fresh
            // load; a cache miss (null) keeps the network error.
            repository.getCachedVideoModules(categoryId)?.copy(isCacheFallback = true)?.let { Either.Right(it) } ?: result
        }

    /** 本地缓存的模块；未命中时为 null。 */
    suspend fun cached(categoryId: String): VideoModulesResult? = repository.getCachedVideoModules(categoryId)
}
