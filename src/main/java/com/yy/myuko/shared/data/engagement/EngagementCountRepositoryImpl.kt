/*
 * Serves like and favorite counts per video id through an in-memory stale-while-revalidate cache
 * sized at 64 entries with a 90-second staleness window. A single id uses the cache's getOrFetch,
 * while several ids are split into fresh cache hits and misses. The misses are fetched in one
 * batch request, stored in the cache and merged back in the caller's order. Fetch failures become
 * EngagementError, and ids missing from a response get zero counts.
 */
package com.yy.myuko.shared.data.engagement

import arrow.core.Either
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.data.cache.SwrMemoryCache
import com.yy.myuko.shared.data.engagement.api.EngagementCountApi
import com.yy.myuko.shared.data.engagement.model.EngagementCountApiData
import com.yy.myuko.shared.domain.engagement.EngagementCountRepository
import com.yy.myuko.shared.domain.engagement.error.EngagementError
import com.yy.myuko.shared.domain.engagement.error.toEngagementError
import com.yy.myuko.shared.domain.engagement.model.EngagementCount

class EngagementCountRepositoryImpl(
    private val fetchCounts: suspend (List<String>) -> Either<DomainError, EngagementCountApiData>,
    nowMs: () -> Long,
) : EngagementCountRepository {

    /**
     * Uses the API and the platform clock; the primary constructor takes a fetch function and a
     * clock instead.
     */
    constructor(api: EngagementCountApi) : this({ ids -> api.fetchCounts(ids) }, { currentTimeMillis() })

    private val cache = SwrMemoryCache<String, EngagementCount>(
        ttl = { ENGAGEMENT_COUNTS_STALE_MS },
        maxSize = 64,
        currentTimeMs = nowMs,
    )

    override suspend fun getCounts(
        videoIds: List<String>,
    ): Either<EngagementError, List<EngagementCount>> {
        if (videoIds.isEmpty()) return Either.Right(emptyList())

        // A single id goes through the cache's stale-while-revalidate fetch.
        videoIds.singleOrNull()?.let { videoId ->
            return cache
                .getOrFetch(
                    key = videoId,
                    wrap = { it.right() },
                    unwrap = Either<EngagementError, EngagementCount>::getOrNull,
                    fetch = {
                        requestCounts(listOf(videoId)).map { it.single() }
                    },
                )
                .map { listOf(it) }
        }

        // A null entry here marks an id that must be refetched.
        val freshById = videoIds.associateWith { cache.fresh(it) }
        val missingIds = videoIds.filter { freshById[it] == null }
        if (missingIds.isEmpty()) {
            // The !! holds because an empty missingIds means every id has a non-null fresh value.
            return Either.Right(videoIds.map { freshById.getValue(it)!! })
        }

        // One failed batch fails the whole call, even for ids that were already cached.
        val requested = when (val result = requestCounts(missingIds)) {
            is Either.Left -> return result
            is Either.Right -> result.value
        }
        requested.forEach { item -> cache.put(item.videoId, item) }

        val requestedById = requested.associateBy(EngagementCount::videoId)
        // getValue cannot miss because requestCounts returns exactly one entry per requested id.
        return Either.Right(
            videoIds.map { videoId -> freshById[videoId] ?: requestedById.getValue(videoId) },
        )
    }

    /**
     * The entry is removed, so the next lookup for this id misses the cache.
     */
    override fun invalidate(videoId: String) {
        cache.invalidate(videoId)
    }

    private suspend fun requestCounts(
        videoIds: List<String>,
    ): Either<EngagementError, List<EngagementCount>> =
        fetchCounts(videoIds).fold(
            ifLeft = { Either.Left(it.toEngagementError()) },
            ifRight = { page ->
                val byId = page.items.associateBy { it.videoId }
                Either.Right(
                    videoIds.map { videoId ->
                        val item = byId[videoId]
                        // Requesting a and b when the response holds only a yields b with 0 likes
                        // and 0 favorites.
                        EngagementCount(
                            videoId = videoId,
                            likeCount = item?.likeCount ?: 0L,
                            favoriteCount = item?.favoriteCount ?: 0L,
                        )
                    },
                )
            },
        )

    private companion object {
        private const val ENGAGEMENT_COUNTS_STALE_MS = 90_000L
    }
}
