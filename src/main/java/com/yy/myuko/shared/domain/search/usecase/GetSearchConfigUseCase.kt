/*
 * Fetches the search config from the server, and reads the cached copy either by suspending or at
 * once.
 */
package com.yy.myuko.shared.domain.search.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.mapLeftGenericError
import com.yy.myuko.shared.domain.search.model.SearchConfig
import com.yy.myuko.shared.domain.search.repository.SearchRepository

/** 搜索配置（默认词、热搜）：网络拉取，并可先读缓存。 */
class GetSearchConfigUseCase(
    private val repository: SearchRepository,
) {
    /**
     * mapLeftGenericError turns repository errors into GenericError. cached() and cachedNow() both
     * read the same cache and never return an error.
     */
    suspend operator fun invoke(): Either<GenericError, SearchConfig> =
        repository.getSearchConfig().mapLeftGenericError()

    /** 缓存的配置；没有时为 null。 */
    suspend fun cached(): SearchConfig? = repository.cachedSearchConfig()

    /** 同步读缓存，供首帧使用。 */
    fun cachedNow(): SearchConfig? = repository.cachedSearchConfig()
}
