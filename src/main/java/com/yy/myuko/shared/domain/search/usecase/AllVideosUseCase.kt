/*
 * Runs a video search through the repository and returns either the result or the repository's
 * failure converted into an AllVideosError.
 */
package com.yy.myuko.shared.domain.search.usecase

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.shared.domain.search.error.AllVideosError
import com.yy.myuko.shared.domain.search.error.toAllVideosError
import com.yy.myuko.shared.domain.search.model.AllVideosResult
import com.yy.myuko.shared.domain.search.repository.SearchRepository

/**
 * 動画一覧取得 UseCase
 *
 * 外部への入口として [invoke] 演算子を提供し、Either<AllVideosError, AllVideosResult> を返す。
 * リポジトリのエラーは raise DSL 内で [AllVideosError] に変換される。
 */
class AllVideosUseCase(
    private val repository: SearchRepository,
) {
    suspend operator fun invoke(
        keyword: String,
        page: Int = 1,
        limit: Int = 10,
        sort: String = "",
        category: String = "",
    ): Either<AllVideosError, AllVideosResult> = either {
        // Defaults send page 1, limit 10 and empty sort and category; bind ends the either block
        // with the mapped error on a Left.
        repository.searchVideos(keyword, page, limit, sort, category)
            .mapLeft { it.toAllVideosError() }
            .bind()
    }
}
