/*
 * Ranks one category's videos by play count, using the repository's video modules and passing any
 * load failure through as a GenericError.
 */
package com.yy.myuko.shared.domain.home.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.mapLeftGenericError
import com.yy.myuko.shared.domain.home.model.HomeVideo
import com.yy.myuko.shared.domain.home.repository.HomeRepository

/** 分类的热播：各模块视频按播放量从高到低，去重后取前 [limit] 部。 */
class GetHotPlayUseCase(private val repository: HomeRepository) {
    /**
     * Flattens every module's videos and keeps the first video seen for each id, before sorting.
     * It then sorts by playCount, highest first, and keeps the first limit; e.g. counts 5, 9 and 2
     * with limit 2 give 9 then 5.
     */
    suspend operator fun invoke(categoryId: String, limit: Int = 10): Either<GenericError, List<HomeVideo>> =
        repository.getVideoModules(categoryId).mapLeftGenericError().map { result ->
            result.modules.flatMap { it.videos }.distinctBy { it.id }.sortedByDescending { it.playCount }.take(limit)
        }
}
