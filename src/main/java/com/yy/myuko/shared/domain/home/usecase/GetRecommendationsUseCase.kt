/*
 * Fetches one page of recommendations for a category, with repository failures mapped to
 * GenericError.
 */
package com.yy.myuko.shared.domain.home.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.mapLeftGenericError
import com.yy.myuko.shared.domain.home.model.RecommendationResult
import com.yy.myuko.shared.domain.home.repository.HomeRepository

/** 猜你喜欢的分页推荐。 */
class GetRecommendationsUseCase(private val repository: HomeRepository) {
    /**
     * Defaults ask for page 1 with 20 items; arguments reach the repository unchanged and only the
     * error side is mapped.
     */
    suspend operator fun invoke(categoryId: String, page: Int = 1, pageSize: Int = 20): Either<GenericError, RecommendationResult> =
        repository.getRecommendations(categoryId, page, pageSize).mapLeftGenericError()
}
