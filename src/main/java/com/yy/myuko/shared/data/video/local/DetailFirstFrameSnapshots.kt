package com.yy.myuko.shared.data.video.local

import com.yy.myuko.shared.data.account.AccountOwnerKey
import com.yy.myuko.shared.data.cache.AccountSnapshot
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.video.VideoDetailSnapshotRepository
import org.koin.mp.KoinPlatform

/**
 * Persists detail-page facts already known before navigation and scopes them to the account
 * that saved them.
 *
 * MATH: LRU index is [MRU, ..., oldest] with length <= [maxVideos]; after touching [videoId],
 * evicted = new[maxVideos..n), new = old minus videoId plus videoId at 0.
 * EDGE: failed reads return null instead of crashing the detail page.
 */
class DetailFirstFrameSnapshots(
    private val snapshot: AccountSnapshot<DetailFirstFrameSnapshot> = AccountSnapshot(
        "detail_first_frame",
        DetailFirstFrameSnapshot.serializer(),
        detailSnapshotOwner,
    ),
    private val index: AccountSnapshot<DetailFirstFrameIndex> = AccountSnapshot(
        "detail_first_frame_lru",
        DetailFirstFrameIndex.serializer(),
        detailSnapshotOwner,
    ),
    private val detailPages: VideoDetailSnapshotRepository? = null,
    private val maxVideos: Int = 300,
) {
    private val lock = Any()

    /**
     * A failing owner lookup reads as no owner.
     */
    fun currentOwner(): String? = runCatching { snapshot.currentOwner() }.getOrNull()

    fun peek(videoId: String): DetailFirstFrameSnapshot? {
        if (videoId.isBlank()) return null
        val current = runCatching { snapshot.peek(videoId) }.getOrNull() ?: return null
        // EDGE: LRU bookkeeping must not invalidate a snapshot that is visible and safe to show.
        runCatching { touch(videoId) }
        return current
    }

    fun peekFirstFrame(videoId: String): DetailFirstFrame? {
        if (videoId.isBlank()) return null
        val media = peek(videoId)
        // A failing repository counts as absent rather than hiding the media snapshot.
        val listPage = runCatching { detailPages?.peekFirstFrame(videoId) }.getOrNull()
        // Either source alone is enough to build a first frame; null only when both are missing.
        if (media == null && listPage == null) return null
        return DetailFirstFrame(
            videoId,
            listPage,
            media,
        )
    }

    fun peekReviewOverview(videoId: String): ReviewOverviewFirstFrame? = peek(videoId)?.reviewOverview

    fun recordEngagement(videoId: String, likes: Int, favorites: Int) = edit(videoId) {
        it.copy(
            likes = likes.coerceAtLeast(0),
            favorites = favorites.coerceAtLeast(0),
        )
    }

    fun recordComment(videoId: String, commentTotal: Int) = edit(videoId) {
        it.copy(commentTotal = commentTotal.coerceAtLeast(0))
    }

    fun recordReview(videoId: String, reviewTotal: Int) = edit(videoId) {
        it.copy(reviewCount = reviewTotal.coerceAtLeast(0))
    }

    fun recordLastEpisode(
        videoId: String,
        playerCode: String,
        episodeName: String,
        episodePosition: Int,
    ) = edit(videoId) {
        it.copy(
            lastEpisodePlayerCode = playerCode,
            lastEpisodeName = episodeName,
            lastEpisodePosition = episodePosition,
        )
    }

    fun recordReviewOverviewFor(
        ownerUid: String?,
        videoId: String,
        overview: ReviewOverviewFirstFrame,
    ) {
        if (videoId.isBlank()) return
        runCatching {
            // Touch only when updateFor reports a write for that owner, so a skipped write leaves
            // the LRU order alone.
            if (snapshot.updateFor(ownerUid, videoId) { current ->
                    (current ?: DetailFirstFrameSnapshot()).copy(reviewOverview = overview)
                }) {
                touch(videoId)
            }
        }
    }

    private fun edit(videoId: String, transform: (DetailFirstFrameSnapshot) -> DetailFirstFrameSnapshot) {
        if (videoId.isBlank()) return
        runCatching {
            snapshot.update(videoId) { current -> transform(current ?: DetailFirstFrameSnapshot()) }
            // LRU is best-effort: losing a touch must not invalidate the media snapshot already
            // safely written above.
            touch(videoId)
        }
    }

    /**
     * Moves [videoId] to MRU and removes evicted snapshots. Index write is the
     * linearization point for the LRU order; snapshot deletions are cleanup after that decision.
     */
    private fun touch(videoId: String) {
        val evicted = synchronized(lock) {
            // Stays empty when videoId is already first, so touch then deletes no snapshots.
            var removed = emptyList<String>()
            index.update { current ->
                val oldIds = current?.ids.orEmpty()
                // Already MRU: returning the current value unchanged skips the index rewrite and
                // evicts nothing.
                if (oldIds.firstOrNull() == videoId) return@update current
                val newIds = (listOf(videoId) + oldIds.filterNot { it == videoId })
                // Ids past maxVideos are evicted; e.g. with maxVideos 300 and 300 old ids not
                // containing videoId, newIds has 301 and only the oldest is removed.
                removed = newIds.drop(maxVideos)
                DetailFirstFrameIndex(newIds.take(maxVideos))
            }
            removed
        }
        // Deletions run outside the lock, so only the index decision is serialized.
        evicted.forEach { id -> snapshot.update(id) { null } }
    }

    companion object {
        /**
         * Null when Koin is not started, the type is not registered, or resolution throws.
         */
        fun fromKoinOrNull(): DetailFirstFrameSnapshots? =
            runCatching {
                KoinPlatform.getKoinOrNull()
                    ?.scopeRegistry
                    ?.rootScope
                    ?.getOrNull<DetailFirstFrameSnapshots>()
            }.getOrNull()
    }
}

/**
 * The owner is resolved again on each invoke, so it follows the login state at call time rather
 * than at class load.
 */
internal val detailSnapshotOwner: () -> String? = { resolveDetailSnapshotOwner() }

// Owner key of the current login, or null when Koin or the login state is unavailable.
private fun resolveDetailSnapshotOwner(): String? =
    // Any exception from the Koin lookup or the login state becomes null. This is the same result
    // as when Koin is not started or no AuthRepository is bound.
    runCatching {
        // getOrNull yields null instead of throwing when AuthRepository is not bound in the root
        // scope.
        KoinPlatform.getKoinOrNull()
            ?.scopeRegistry
            ?.rootScope
            ?.getOrNull<AuthRepository>()
            ?.loginState
            ?.value
            ?.let { AccountOwnerKey.of(it) }
    }.getOrNull()
