package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.data.cache.AccountSnapshot
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

/**
 * Per-video, per-account snapshot of a detail page's similar anime, backed by
 * [AccountSnapshot] so each account's recommendations are stored under their own
 * owner (`detail_recs`, keyed by videoId), plus an LRU index (`detail_recs_lru`)
 * tracking which videos have one.
 *
 * Reads without an owner return null and writes without an owner are dropped.
 * When the LRU index evicts a video, that video's snapshot is deleted as well.
 */
class DetailRecommendationsSnapshots(
    private val snapshot: AccountSnapshot<DetailRecsSnapshot> = AccountSnapshot(
        name = "detail_recs",
        serializer = DetailRecsSnapshot.serializer(),
    ),
    private val index: AccountSnapshot<DetailRecsIndex> = AccountSnapshot(
        name = "detail_recs_lru",
        serializer = DetailRecsIndex.serializer(),
    ),
    private val nowMs: () -> Long = { currentTimeMillis() },
    private val maxVideos: Int = 50,
) {
    private val lock = Any()

    /** The account namespace the caller should scope reads to. */
    fun currentOwner(): String? = snapshot.currentOwner()

    /**
     * The cached similar anime for [videoId], or null when there is none, it is older
     * than 7 days, it has no cards, or the account has since changed. Entries up to
     * 30 minutes old are reported as fresh.
     */
    fun peek(owner: String?, videoId: String): DetailRecsPeek? {
        if (owner == null || videoId.isBlank()) return null
        // Any exception thrown while reading yields null.
        return runCatching {
            if (owner != snapshot.currentOwner()) return@runCatching null
            val e = snapshot.peek(videoId) ?: return@runCatching null
            val ageMs = nowMs() - e.savedAtMs
            // A negative age (a clock set backwards) counts as missing, and 604_800_000 ms is 7
            // days.
            if (ageMs < 0 || ageMs > 604_800_000L || e.cards.isEmpty()) return@runCatching null
            // The fresh flag holds for ages up to 1_800_000 ms, which is 30 minutes.
            DetailRecsPeek(
                e.cards.map { it.toFilm() },
                ageMs <= 1_800_000L,
                e.savedAtMs,
            )
        }.getOrNull()
    }

    /**
     * Store a video's similar anime (at most 24 cards) and touch its LRU recency. When the
     * index exceeds [maxVideos], the snapshots of the evicted videos are deleted.
     * No-op when the owner is null, the videoId is blank, or the list is empty.
     */
    fun put(owner: String?, videoId: String, films: List<FilmUiModel>) {
        if (owner == null || videoId.isBlank() || films.isEmpty()) return
        val now = nowMs()
        val cards = films.take(24).map { DetailRecsCard.of(it) }
        runCatching {
            // When submitFor returns false, the index is not touched.
            if (!snapshot.submitFor(owner, videoId, DetailRecsSnapshot(savedAtMs = now, cards = cards))) return@runCatching
            // Move videoId to the front of the index (newest-first, bounded to maxVideos)
            // and remember which ids fell off the end.
            var evicted: List<String> = emptyList()
            // The lock serializes this instance's read-modify-write of the index, so concurrent
            // puts cannot lose each other's ids.
            synchronized(lock) {
                index.updateFor(owner) { current ->
                    val ids = current?.ids.orEmpty()
                    // Returning the current index unchanged leaves evicted empty, so nothing is
                    // deleted.
                    if (ids.firstOrNull() == videoId) return@updateFor current // already the newest
                    val rest = ids.filter { it != videoId }
                    val newIds = listOf(videoId) + rest
                    // With maxVideos 50 and 50 ids already stored, a new video makes 51, so the
                    // oldest id is evicted.
                    evicted = newIds.drop(maxVideos)
                    DetailRecsIndex(ids = newIds.take(maxVideos))
                }
            }
            // Deletion runs after the index update and outside the lock, so only ids already
            // dropped from the index lose their snapshots.
            for (gone in evicted) snapshot.updateFor(owner, gone) { null }
        }
    }
}
