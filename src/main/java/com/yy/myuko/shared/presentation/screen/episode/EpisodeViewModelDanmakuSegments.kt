package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.report.filter
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import com.yy.myuko.shared.presentation.screen.episode.danmaku.DanmakuSegmentPlan
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.mapNotNull

/** How often the segmented load looks at the playhead for segments to fetch. */
private const val DANMAKU_TAIL_POLL_MS = 1_000L

/** The segment fetches of the segmented danmaku load under way, by episode tag and segment: one fetch per segment at a time. */
internal class DanmakuSegmentFlights {
    private val inFlight = HashSet<Pair<String, Int>>()

    /** True when [segment] of [episodeTag] was not being fetched and now is. */
    @Synchronized
    fun claim(episodeTag: String, segment: Int): Boolean = inFlight.add(episodeTag to segment)

    @Synchronized
    fun done(episodeTag: String, segment: Int) {
        inFlight.remove(episodeTag to segment)
    }

    /** A new episode starts loading: the fetches of the one before no longer hold their segments. */
    @Synchronized
    fun reset() {
        inFlight.clear()
    }
}

/** The episode tags whose danmaku hosts stay when an episode of [active] loads: the preloaded neighbours. */
internal fun EpisodeViewModel.danmakuHostRetainCandidates(active: EpisodeState.Active): Collection<String> =
    synchronized(cacheLock) { preloadCache.keys.toList() }.also {
        logger.d { "danmaku host retain videoId=${active.videoId} candidates=$it" }
    }

/** The duration of [episodeTag]'s playback once its player knows it, in ms. */
internal suspend fun EpisodeViewModel.awaitEpisodeDurationMillis(episodeTag: String): Long =
    _activePlayerSession
        .filter { it.episodeTag == episodeTag }
        .flatMapLatest { it.player.mediaProperties }
        .mapNotNull { properties -> properties?.durationMillis?.takeIf { it > 0L } }
        .first()

/**
 * The segmented load of [episodeTag]'s danmaku: when its duration asks for segments, fetches the
 * playhead's segment and the next one as playback goes on, while that episode of [videoId] stays
 * selected. A whole-list episode loads nothing here.
 */
internal suspend fun loadDanmakuTail(viewModel: EpisodeViewModel, episodeTag: String, videoId: String) {
    // Another episode chosen before the duration is known ends the wait.
    val durationMs = merge<Long?>(
        flow { emit(viewModel.awaitEpisodeDurationMillis(episodeTag)) },
        viewModel.state.filter { !isEpisodeSelected(it, videoId, episodeTag) }.map { null },
    ).first() ?: return
    if (!DanmakuSegmentPlan.segmentedLoad(durationMs)) return
    while (true) {
        if (!isEpisodeSelected(viewModel.state.value, videoId, episodeTag)) return
        val active = viewModel.state.value as? EpisodeState.Active ?: return
        val selection = active.playback.selection ?: return
        val danmaku = active.danmaku
        if (danmaku.currentEpisodeTag == episodeTag && danmaku.isEnabled) {
            val positionMs = viewModel.currentPositionMs()
            val playhead = DanmakuSegmentPlan.segmentIndexOf(positionMs)
            for (segment in DanmakuSegmentPlan.segmentsToLoad(positionMs, danmaku.loadedSegments, durationMs)) {
                if (!viewModel.danmakuSegmentFlights.claim(episodeTag, segment)) continue
                try {
                    viewModel.loadDanmakuSegment(selection.toEpisodeKey(videoId), episodeTag, segment, playhead, danmaku.accountSession)
                } finally {
                    viewModel.danmakuSegmentFlights.done(episodeTag, segment)
                }
            }
        }
        delay(DANMAKU_TAIL_POLL_MS)
    }
}

/** True while [state] plays [videoId] with [episodeTag] chosen. */
private fun isEpisodeSelected(state: EpisodeState, videoId: String, episodeTag: String): Boolean {
    val active = state as? EpisodeState.Active ?: return false
    val selection = active.playback.selection ?: return false
    return active.videoId == videoId && EpisodeViewModel.episodeTag(selection.episodeName, selection.episodeNum) == episodeTag
}

/** Fetches [segment] of [episodeKey]'s danmaku and hands it to the danmaku machine; a failed fetch is tried again on a later poll. */
private suspend fun EpisodeViewModel.loadDanmakuSegment(
    episodeKey: EpisodeKey,
    episodeTag: String,
    segment: Int,
    playheadSegment: Int,
    accountSession: AccountSessionSnapshot,
) {
    val window = DanmakuSegmentPlan.segmentWindow(segment)
    val fetched = getDanmakuListUseCase(episodeKey, window.first, window.last + 1).getOrElse { cause ->
        logger.w { "danmaku segment $segment of $episodeTag failed: ${cause.message}" }
        return
    }
    val visible = blockedAuthorStore.filter(accountSession.accountId, fetched) { it.author }
    dispatchAction(
        EpisodeAction.InternalAppendDanmakuSegment(episodeTag, parseDanmakuSegment(segment, visible), segment, accountSession, playheadSegment),
    )
}
