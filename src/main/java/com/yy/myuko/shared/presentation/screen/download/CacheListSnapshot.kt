/*
 * Holds the serializable disk snapshot of the cache list, and the gate that decides when to write
 * it. of copies the summary, at most 40 videos and the footer text out of CacheListState, and
 * CacheVideoSnap maps each video item both ways. stableKey zeroes the progress, so a gate keyed by
 * it skips writes that only change progress. SnapshotWriteGate remembers the last stable key
 * written under each string key and calls AccountSnapshot.submit only when that key changes, while
 * flush always writes.
 */
package com.yy.myuko.shared.presentation.screen.download

import kotlinx.serialization.Serializable

/** 缓存列表页的磁盘快照：冷启先渲染它，真数据到达后再合并。 */
@Serializable
data class CacheListSnapshot(
    val summary: CachingSummarySnap? = null,
    val items: List<CacheVideoSnap> = emptyList(),
    val storageFooterText: String? = null,
) {
    /** Progress is blanked, so a snapshot that differs only in progress gives an equal key. */
    fun stableKey(): CacheListSnapshot = copy(summary = summary?.copy(totalProgress = 0f))

    companion object {
        // Keeps only the first 40 videos, like the downloaded-episode snapshot.
        fun of(state: CacheListState): CacheListSnapshot = CacheListSnapshot(
            summary = state.cachingSummary?.let { CachingSummarySnap.of(it) },
            items = state.videoItems.take(40).map { CacheVideoSnap.of(it) },
            storageFooterText = state.storageFooterText,
        )
    }
}

@Serializable
data class CacheVideoSnap(
    val videoId: Long,
    val videoTitle: String = "",
    val coverUrl: String = "",
    val completedEpisodeNumbers: List<Int> = emptyList(),
    val totalSizeBytes: Long = 0L,
    val completedPartIds: List<Long> = emptyList(),
    val quality: String = "",
    val watchedEpisodeNumbers: Set<Int> = emptySet(),
) {
    /**
     * Copies every field one to one back to the UI item, and of does the reverse, so a field added
     * on one side must be added on both.
     */
    fun toUi(): CacheVideoItem = CacheVideoItem(
        videoId = videoId,
        videoTitle = videoTitle,
        coverUrl = coverUrl,
        completedEpisodeNumbers = completedEpisodeNumbers,
        totalSizeBytes = totalSizeBytes,
        completedPartIds = completedPartIds,
        quality = quality,
        watchedEpisodeNumbers = watchedEpisodeNumbers,
    )

    companion object {
        fun of(item: CacheVideoItem): CacheVideoSnap = CacheVideoSnap(
            videoId = item.videoId,
            videoTitle = item.videoTitle,
            coverUrl = item.coverUrl,
            completedEpisodeNumbers = item.completedEpisodeNumbers,
            totalSizeBytes = item.totalSizeBytes,
            completedPartIds = item.completedPartIds,
            quality = item.quality,
            watchedEpisodeNumbers = item.watchedEpisodeNumbers,
        )
    }
}

/** Writes a snapshot only when its stable key differs from the last one written under that key. */
internal class SnapshotWriteGate<T : Any>(
    private val snapshot: com.yy.myuko.shared.data.cache.AccountSnapshot<T>,
    private val keyOf: (T) -> Any,
) {
    /**
     * The last stable key per snapshot key. Entries are only added or replaced, one per distinct
     * key that was offered or flushed.
     */
    private val lastKeys = mutableMapOf<String, Any>()

    /**
     * Synchronized so that the read of lastKeys, the update and the submit happen as one step when
     * offers come from several threads.
     */
    @Synchronized
    fun offer(key: String, value: T) {
        val stable = keyOf(value)
        // Example: with keyOf set to stableKey, two values that differ only in totalProgress give
        // equal keys, so the second offer returns here without writing.
        if (lastKeys[key] == stable) return
        lastKeys[key] = stable
        snapshot.submit(key, value)
    }

    @Synchronized
    fun flush(key: String, value: T) {
        // Records the key before submitting, so a later offer with the same stable value is
        // skipped.
        lastKeys[key] = keyOf(value)
        snapshot.submit(key, value)
    }
}
