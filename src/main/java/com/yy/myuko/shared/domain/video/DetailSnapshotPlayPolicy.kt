/*
 * Gates playback from a stored detail snapshot after a remote load fails; allows checks the enable
 * flag, the save time, the failure kind and the age in that order, and returns false at the first
 * check that fails.
 */
package com.yy.myuko.shared.domain.video

import com.yy.myuko.shared.domain.video.error.VideoError
import com.yy.myuko.shared.domain.video.error.isTransientRemoteFailure

/**
 * 快照播放策略。
 *
 * 仅当：
 * 1. [enabled] == true
 * 2. 快照保存时间存在
 * 3. [VideoError.isTransientRemoteFailure]
 * 4. 快照未过期（`0 <= (nowMs - savedAtMs) <= maxSnapshotAgeMs`）
 * 才放行使用快照播放。
 */
data class DetailSnapshotPlayPolicy(
    val enabled: Boolean,
    val maxSnapshotAgeMs: Long
) {
    companion object {
        val Default = DetailSnapshotPlayPolicy(
            enabled = true,
            maxSnapshotAgeMs = 24L * 60L * 60L * 1000L
        )

        private val Off = Default.copy(enabled = false)
    }

    fun allows(snapshotSavedAtMs: Long?, failure: VideoError, nowMs: Long): Boolean {
        if (!enabled) return false
        if (snapshotSavedAtMs == null) return false
        if (!failure.isTransientRemoteFailure()) return false
        val age = nowMs - snapshotSavedAtMs
        // A save time later than nowMs gives a negative age and is refused; the range is
        // inclusive, so with Default an age of exactly 86,400,000 ms still passes.
        return age in 0L..maxSnapshotAgeMs
    }
}
