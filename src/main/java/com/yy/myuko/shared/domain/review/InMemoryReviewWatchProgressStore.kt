package com.yy.myuko.shared.domain.review

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/** [ReviewWatchProgressStore] held in memory only (lost when the process ends); same rules as the stored one. */
class InMemoryReviewWatchProgressStore : ReviewWatchProgressStore {
    private val progress = MutableStateFlow<Map<String, ReviewWatchProgress>>(emptyMap())

    override fun observe(videoId: String): Flow<ReviewWatchProgress> =
        progress.map { it[videoId] ?: ReviewWatchProgress() }.distinctUntilChanged()

    override fun progress(videoId: String): ReviewWatchProgress = progress.value[videoId] ?: ReviewWatchProgress()

    override fun add(videoId: String, deltaSeconds: Long) {
        // Non-positive deltas are dropped, and an unlocked video no longer counts.
        if (videoId.isBlank() || deltaSeconds <= 0) return
        progress.update { all ->
            val current = all[videoId] ?: ReviewWatchProgress()
            if (current.unlocked) all else all + (videoId to current.copy(watchedSeconds = current.watchedSeconds + deltaSeconds))
        }
    }

    override fun markUnlocked(videoId: String) {
        if (videoId.isBlank()) return
        progress.update { all -> all + (videoId to (all[videoId] ?: ReviewWatchProgress()).copy(unlocked = true)) }
    }
}
