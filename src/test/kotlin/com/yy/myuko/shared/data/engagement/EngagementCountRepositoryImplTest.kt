/*
 * Tests EngagementCountRepositoryImpl with a fetch lambda that records each batch of ids it is
 * asked for and a clock the test sets. While failing is false, the lambda answers every id except
 * "gone" with counts 10 and 2. While it is true, it answers a timeout error.
 */
package com.yy.myuko.shared.data.engagement

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.engagement.model.EngagementCountApiData
import com.yy.myuko.shared.data.engagement.model.EngagementCountItem
import com.yy.myuko.shared.domain.engagement.model.EngagementCount
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EngagementCountRepositoryImplTest {
    private var now = 0L
    private val asked = mutableListOf<List<String>>()
    private var failing = false
    private val repo = EngagementCountRepositoryImpl(
        fetchCounts = { ids ->
            asked += ids
            if (failing) Either.Left(DomainError.Network.Timeout(null))
            else Either.Right(EngagementCountApiData(ids.filter { it != "gone" }.map { EngagementCountItem(it, 10, 2) }))
        },
        nowMs = { now },
    )

    @Test
    fun batchesOnlyMissingIdsAndFillsUnknownIdsWithZero() = runBlocking {
        // The first call fetches a alone.
        assertEquals(listOf(EngagementCount("a", 10, 2)), repo.getCounts(listOf("a")).getOrNull())
        val counts = repo.getCounts(listOf("a", "gone", "b")).getOrNull()!!
        // The second call fetched only gone and b, so a was served from the first call's result.
        assertEquals(listOf(listOf("a"), listOf("gone", "b")), asked)
        // gone had no item in the answer and comes back with zero; results keep the order the ids
        // were asked in.
        assertEquals(listOf(10L, 0L, 10L), counts.map { it.likeCount })
    }

    @Test
    fun aStaleCountIsServedWhenTheRefreshFails() = runBlocking {
        repo.getCounts(listOf("a"))
        // The clock moves to 91,000 ms and fetches start failing.
        now = 91_000L
        failing = true
        // The earlier count of 10 is still returned instead of the error.
        assertEquals(10L, repo.getCounts(listOf("a")).getOrNull()!!.single().likeCount)
        repo.invalidate("a")
        // After invalidate there is no cached count to fall back on, so the failure comes through
        // as Left.
        assertTrue(repo.getCounts(listOf("a")).isLeft())
    }
}
