package com.yy.myuko.shared.data.video

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.video.VideoDetailSnapshotRepository
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull

/**
 * Strong detail snapshots depend on the membership: when the known membership level differs from
 * the one the snapshots were kept under (also across restarts, via [settings]), they are all
 * invalidated.
 */
class StrongCacheMembershipWatcher(
    private val membershipProvider: () -> StateFlow<CurrentMembership?>,
    private val snapshotRepository: VideoDetailSnapshotRepository,
    private val settings: Settings,
) {
    /** Watches the membership until cancelled. */
    suspend fun run() {
        membershipProvider().filterNotNull().collect { membership ->
            val key = membership.cacheKey()
            val last = settings.getStringOrNull(KEY_LAST)
            if (last != key) {
                if (last != null) snapshotRepository.invalidateAllStrong()
                settings.putString(KEY_LAST, key)
            }
        }
    }

    private fun CurrentMembership.cacheKey(): String = when (this) {
        is CurrentMembership.Active -> "active:${level.levelId}"
        is CurrentMembership.Expired -> "expired"
        else -> "none"
    }

    private companion object {
        const val KEY_LAST = "lastMembership"
    }
}
