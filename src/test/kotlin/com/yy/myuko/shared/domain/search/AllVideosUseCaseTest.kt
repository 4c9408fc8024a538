/*
 * Checks that the all-videos use case sends one search to the repository and maps its answer. The
 * fake repository records each call's arguments in order and always returns the one answer it was
 * built with. A success passes through unchanged, and a domain error comes back as the use case's
 * own error type.
 */
package com.yy.myuko.shared.domain.search

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.domain.PageInfo
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.shared.domain.search.error.AllVideosError
import com.yy.myuko.shared.domain.search.model.AllVideosResult
import com.yy.myuko.shared.domain.search.model.SearchConfig
import com.yy.myuko.shared.domain.search.model.Video
import com.yy.myuko.shared.domain.search.repository.SearchRepository
import com.yy.myuko.shared.domain.search.usecase.AllVideosUseCase
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

class AllVideosUseCaseTest {
    private class FakeSearchRepository(private val answer: Either<DomainError, AllVideosResult>) : SearchRepository {
        /**
         * Each entry holds keyword, page, limit, sort and category, in call order.
         */
        val queries = mutableListOf<List<Any>>()
        override suspend fun searchVideos(keyword: String, page: Int, limit: Int, sort: String, category: String): Either<DomainError, AllVideosResult> {
            queries += listOf(keyword, page, limit, sort, category)
            return answer
        }
        override suspend fun getSearchSuggestions(keyword: String): Either<DomainError, List<Video>> = emptyList<Video>().right()
        override suspend fun getSearchConfig(): Either<DomainError, SearchConfig> = SearchConfig("", "", emptyList()).right()
        override fun cachedSearchConfig(): SearchConfig? = null
    }

    @Test
    fun searchPassesTheQueryAndReturnsThePage() = runTest {
        val page = AllVideosResult(listOf(Video(id = 7L, title = "Seven")), PageInfo(total = 1, pages = 1))
        val repo = FakeSearchRepository(page.right())
        assertEquals(page.right(), AllVideosUseCase(repo)("seven"))
        // Given only a keyword, the use case makes a single call for page 1, limit 10, with empty
        // sort and category.
        assertEquals(listOf<Any>("seven", 1, 10, "", ""), repo.queries.single())
    }

    @Test
    fun repositoryErrorsBecomeGenericSearchErrors() = runTest {
        val repo = FakeSearchRepository(DomainError.Network.Timeout().left())
        // The timeout keeps its kind through the mapping: DomainError.Network.Timeout becomes
        // GenericError.Network.Timeout inside AllVideosError.Generic.
        assertEquals(AllVideosError.Generic(GenericError.Network.Timeout).left(), AllVideosUseCase(repo)("x"))
    }
}
