/*
 * Fetches candidate videos for the typed keyword and turns repository errors into GenericError.
 */
package com.yy.myuko.shared.domain.search.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.mapLeftGenericError
import com.yy.myuko.shared.domain.search.model.Video
import com.yy.myuko.shared.domain.search.repository.SearchRepository

/** 搜索联想：按输入取候选视频。 */
class GetSearchSuggestionsUseCase(
    private val repository: SearchRepository,
) {
    /**
     * The keyword goes through untrimmed and unchecked, so blank input still reaches the
     * repository.
     */
    suspend operator fun invoke(keyword: String): Either<GenericError, List<Video>> =
        repository.getSearchSuggestions(keyword).mapLeftGenericError()
}
