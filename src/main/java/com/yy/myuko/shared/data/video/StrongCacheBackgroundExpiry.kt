package com.yy.myuko.shared.data.video

import com.yy.myuko.shared.domain.video.VideoDetailSnapshotRepository
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.StateFlow

/**
 * Strong (membership-dependent) detail snapshots lapse after a long stay in the background: when
 * the app comes back after more than [backgroundLimitMs] hidden, they are all invalidated.
 */
class StrongCacheBackgroundExpiry(
    private val appVisible: StateFlow<Boolean>,
    private val snapshotRepository: VideoDetailSnapshotRepository,
    private val backgroundLimitMs: Long = 30 * 60_000L,
) {
    /** Watches visibility until cancelled. */
    suspend fun run() {
        var hiddenAt: TimeMark? = null
        appVisible.collect { visible ->
            if (!visible) {
                if (hiddenAt == null) hiddenAt = TimeSource.Monotonic.markNow()
                return@collect
            }
            val hidden = hiddenAt
            hiddenAt = null
            if (hidden != null && hidden.elapsedNow().inWholeMilliseconds > backgroundLimitMs) {
                snapshotRepository.invalidateAllStrong()
            }
        }
    }
}
