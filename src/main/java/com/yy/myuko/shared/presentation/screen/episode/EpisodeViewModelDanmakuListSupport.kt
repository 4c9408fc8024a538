package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.danmaku.model.Danmaku
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeoutOrNull

/** How long a danmaku load waits at most for the episode's source request to finish first. */
private const val DANMAKU_NETWORK_YIELD_MS = 3_000L

/** Danmaku lists kept per page: the episode shown and its neighbours; the oldest goes first. */
private const val DANMAKU_CACHE_MAX_LISTS = 4

/**
 * Waits, within the first-frame gate's budget and once per episode, for [episodeTag]'s first
 * frame, so the danmaku [stage] does not compete with the video's start.
 */
internal suspend fun EpisodeViewModel.awaitDanmakuFirstFrame(episodeTag: String, stage: String) {
    val release = danmakuFirstFrameGate.await(episodeTag) {
        state.map { it.isPlaybackStarted && _activePlayerSession.value.episodeTag == episodeTag }
    }
    logger.d { "danmaku $stage first-frame gate: $release tag=$episodeTag" }
}

/** Lets the episode's source request go first: waits, at most [DANMAKU_NETWORK_YIELD_MS], while the playback prepares. */
internal suspend fun EpisodeViewModel.awaitDanmakuNetworkYield() {
    withTimeoutOrNull(DANMAKU_NETWORK_YIELD_MS) {
        state.first { (it as? EpisodeState.Active)?.playback !is PlaybackState.Preparing }
    }
}

/** Caches [list] under [key] as the newest list, dropping the oldest beyond [DANMAKU_CACHE_MAX_LISTS]; the caller holds cacheLock. */
internal fun EpisodeViewModel.putDanmakuCacheLocked(key: DanmakuCacheKey, list: List<Danmaku>) {
    danmakuCache.remove(key)
    danmakuCache[key] = list
    while (danmakuCache.size > DANMAKU_CACHE_MAX_LISTS) danmakuCache.remove(danmakuCache.keys.first())
}
