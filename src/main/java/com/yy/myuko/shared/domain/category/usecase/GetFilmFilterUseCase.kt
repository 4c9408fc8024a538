/*
 * Fetches a channel's filter dimensions live, with errors narrowed to GenericError, or reads them
 * from cache.
 */
package com.yy.myuko.shared.domain.category.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.mapLeftGenericError
import com.yy.myuko.shared.domain.category.model.FilterDimension
import com.yy.myuko.shared.domain.category.repository.CategoryRepository

/** 片库筛选配置（排序、计费、分类及风格等维度）。 */
class GetFilmFilterUseCase(
    private val repository: CategoryRepository,
) {
    /**
     * A null channelId asks for the dimensions of all channels.
     */
    suspend operator fun invoke(channelId: String?): Either<GenericError, List<FilterDimension>> =
        repository.getFilterDimensions(channelId).mapLeftGenericError()

    /** 缓存的配置；未命中时为 null。 */
    suspend fun cached(channelId: String?): List<FilterDimension>? = repository.getCachedFilterDimensions(channelId)
}
