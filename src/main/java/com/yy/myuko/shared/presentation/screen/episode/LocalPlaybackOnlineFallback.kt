/*
 * Works out how episode playback recovers from failures and spots when a cached part disappears.
 * cachedPartDeletions turns a stream of cache listings into one signal each time the given part
 * goes from present to absent. The two decide functions map failure flags to a recovery choice.
 * localPartIdOrNull gives a part id only for Local and LocalHls sources.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 缓存列表里指定分段出现过、随后又消失时发出一次。
 */
internal fun Flow<List<CachedEpisodeEntry>>.cachedPartDeletions(partId: Long): Flow<Unit> = flow {
    // Stays false until the part first appears, so a listing that never held it emits nothing.
    var seen = false
    // Blocks repeat emits while the part stays absent and is reset when it reappears. For example,
    // present, absent, absent, present, absent emits twice.
    var deleted = false
    this@cachedPartDeletions.collect { entries ->
        val present = entries.any { it.partId == partId }
        if (present) {
            seen = true
            deleted = false
        } else if (seen && !deleted) {
            deleted = true
            emit(Unit)
        }
    }
}

/**
 * 云盘点播失败后的处理：无网等网络，有远端地址则改走远端，否则报错。
 */
internal fun decideCloudVodFailureRecovery(
    networkAvailable: Boolean,
    remoteFallbackAvailable: Boolean,
): CloudVodFailureRecovery =
    when {
        // No network takes priority, even when a remote fallback exists.
        !networkAvailable -> CloudVodFailureRecovery.AwaitNetwork
        remoteFallbackAvailable -> CloudVodFailureRecovery.FallbackToRemote
        else -> CloudVodFailureRecovery.ReportError
    }

/**
 * 本地播放失败后的在线接力决策。
 */
internal fun decideLocalPlaybackFailureRecovery(
    fromLocal: Boolean,
    onlineFallbackAvailable: Boolean,
): LocalPlaybackFailureRecovery =
    if (fromLocal && onlineFallbackAvailable) {
        // Only a local source switches online; a non-local failure always reports an error.
        LocalPlaybackFailureRecovery.SwitchOnline
    } else {
        // Both flags are needed to switch online. For example, a local failure with no online
        // fallback ends here.
        LocalPlaybackFailureRecovery.ReportError
    }

/** 本地播放源的分段 id，在线源为 null。 */
internal val Playable.localPartIdOrNull: Long?
    get() = when (this) {
        is Playable.Remote -> null
        is Playable.Local -> partId
        is Playable.LocalHls -> partId
        is Playable.CloudVod -> null
    }
