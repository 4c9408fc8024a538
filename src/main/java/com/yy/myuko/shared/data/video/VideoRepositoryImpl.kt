/*
 * Serves video details by combining the network API, a 32-entry stale-while-revalidate memory
 * cache keyed by owner and video id, and per-video background prefetch slots. A read checks for a
 * fresh cache entry first, then claims a prefetched result, and only then falls back to the
 * cache's fetch path. Every detail fetched this way also records a snapshot when a snapshot
 * repository is present. A change in the snapshot epoch clears the whole cache before any read,
 * and prefetched values enter the cache only when a successful one is taken by a read.
 */
package com.yy.myuko.shared.data.video

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.data.cache.SwrMemoryCache
import com.yy.myuko.shared.data.video.api.VideoApi
import com.yy.myuko.shared.data.video.mapper.toDomain
import com.yy.myuko.shared.data.video.mapper.toVideoDetailWithPlayers
import com.yy.myuko.shared.domain.video.VideoRepository
import com.yy.myuko.shared.domain.video.error.VideoError
import com.yy.myuko.shared.domain.video.error.toVideoError
import com.yy.myuko.shared.domain.video.model.VideoDetail
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class VideoRepositoryImpl(
    private val videoApi: VideoApi,
    private val detailSnapshots: VideoDetailSnapshotRepositoryImpl? = null,
    prefetchScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    nowMs: () -> Long = { currentTimeMillis() },
    private val readAutoPlayOverride: (() -> String)? = null,
) : VideoRepository {

    // The slots store the full Either, failures included, so a failed prefetch is seen by the
    // reader and retried inline rather than cached.
    private val detailPrefetch = VideoDetailPrefetchSlots<Either<VideoError, VideoDetailWithPlayers>>(
        scope = prefetchScope,
    )

    /** TTL：已结束 5 分钟，否则 3 分钟；最多 32 条。Key = (owner, videoId)。 */
    private val detailCache = SwrMemoryCache<Pair<String?, String>, VideoDetailWithPlayers>(
        ttl = { p -> if (p.isFinished) 5 * 60_000L else 3 * 60_000L },
        maxSize = 32,
        currentTimeMs = nowMs,
    )

    /**
     * 上次看到的 snapshot strongEpoch。看到变了就 clear 整个 detailCache。
     */
    @kotlin.concurrent.Volatile
    private var seenSnapshotEpoch: Long = detailSnapshots?.strongEpoch() ?: 0L

    // Runs first in every cache-reading entry point, so nothing cached under an older epoch is
    // served; without a snapshot repository it returns at once and the cache is never cleared this
    // way.
    private fun dropDetailCacheIfSnapshotsInvalidated() {
        val snap = detailSnapshots ?: return
        val cur = snap.strongEpoch()
        if (cur != seenSnapshotEpoch) {
            seenSnapshotEpoch = cur
            detailCache.clear()
        }
    }

    /** 与 [getVideoDetailWithPlayers] 共用的原始拉取 + 写 snapshot 副作用。不写 detailCache，由调用方决定。 */
    private suspend fun fetchRawDetail(
        videoId: String,
        owner: String?,
    ): Either<VideoError, VideoDetailWithPlayers> = either {
        val apiData = videoApi.getVideo(videoId)
            .mapLeft { it.toVideoError() }
            .bind()
        // Reached only on success, because bind on a Left exits the either block before the
        // snapshot is written.
        detailSnapshots?.recordDetail(owner, videoId, apiData.video)
        apiData.video.toVideoDetailWithPlayers()
    }

    override suspend fun awaitPrefetchedVideoDetail(videoId: String): VideoDetailWithPlayers? {
        dropDetailCacheIfSnapshotsInvalidated()
        val owner = detailSnapshots?.ownerKey()
        // Returns a fresh cache hit or a successful prefetch result seen through peek; a failed
        // prefetch yields null.
        detailCache.fresh(owner to videoId)?.let { return it.withDebugLines() }
        return detailPrefetch
            .peek(videoId, owner)
            ?.getOrNull()
            ?.withDebugLines()
    }

    // Goes straight to the API, bypassing the cache, prefetch slots and snapshot recording.
    override suspend fun getVideoDetail(videoId: String): Either<VideoError, VideoDetail> = either {
        videoApi.getVideo(videoId)
            .mapLeft { it.toVideoError() }
            .bind()
            .video
            .toDomain()
    }

    // Order matters: a fresh cache hit wins, then a taken prefetch. A Right is written into the
    // cache and returned, while a Left falls through to exactly one network attempt via
    // getOrFetch.
    override suspend fun getVideoDetailWithPlayers(videoId: String): Either<VideoError, VideoDetailWithPlayers> {
        dropDetailCacheIfSnapshotsInvalidated()
        val owner = detailSnapshots?.ownerKey()
        val key = owner to videoId

        // 1) detailCache fresh → 命中
        detailCache.fresh(key)?.let { return Either.Right(it.withDebugLines()) }

        // 2) prefetch slot 命中
        detailPrefetch.take(videoId, owner) { result, sincePrefetchMs, inFlight ->
            DetailPrefetchLogger.i {
                "event=prefetch_take videoId=$videoId outcome=${result.label}" +
                    " sincePrefetchMs=$sincePrefetchMs inFlight=$inFlight"
            }
        }?.let { prefetched ->
            prefetched.onRight { detailCache.put(key, it) }
                .onRight { return Either.Right(it.withDebugLines()) }
            // Left → fall through 单次 inline 网络
            DetailPrefetchLogger.i {
                "event=prefetch_take videoId=$videoId outcome=hit_failed_refetch"
            }
        }

        // 3) detailCache miss / stale → SWR 路径
        return detailCache.getOrFetch(
            key = key,
            wrap = { Either.Right(it) },
            unwrap = { it.getOrNull() },
        ) {
            // The wrap and unwrap lambdas let the cache work with Either; unwrap gives null for a
            // Left.
            fetchRawDetail(videoId, owner)
        }.fold(
            ifLeft = { Either.Left(it) },
            ifRight = { Either.Right(it.withDebugLines()) },
        )
    }

    override fun invalidateVideoDetail(videoId: String) {
        // Matches only the video id, so entries for this video under every owner are removed.
        detailCache.invalidateWhere { it.second == videoId }
    }

    /** fire-and-forget：命中 detailCache fresh 则跳过，否则交给 [detailPrefetch] 在后台拉取。 */
    override fun prefetchVideoDetailWithPlayers(videoId: String) {
        dropDetailCacheIfSnapshotsInvalidated()
        val owner = detailSnapshots?.ownerKey()
        // A fresh entry makes background work pointless, so nothing is scheduled.
        if (detailCache.fresh(owner to videoId) != null) {
            DetailPrefetchLogger.i {
                "event=prefetch_start videoId=$videoId started=false fresh=true"
            }
            return
        }
        // prefetch slot 内部不写 detailCache —— take 命中 Right 后由 getVideoDetailWithPlayers 写回。
        // 这样避免 Either.Left（pre-fetch 失败的态）进入 detailCache。
        val started = detailPrefetch.prefetch(videoId, owner) { fetchRawDetail(videoId, owner) }
        DetailPrefetchLogger.i {
            "event=prefetch_start videoId=$videoId started=$started"
        }
    }

    // Returns the receiver unchanged, and every path that hands out a detail passes through it.
    private fun VideoDetailWithPlayers.withDebugLines(): VideoDetailWithPlayers =
        this

}
