/*
 * Preloads the episodes next to the current one. For each offset it picks a prebuild mode and
 * resolves a play source, or only prefetches qualities. It then launches player or instance
 * prebuild and danmaku prefetch coroutines on the given scope without waiting for them. Full
 * preloads reserve their tag in preloadsInFlight. The reservation is released when resolution
 * throws, when no source comes back, or when the launched preload job completes.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import com.yy.myuko.shared.presentation.screen.episode.danmaku.DanmakuSegmentPlan
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** 相邻预载：[EpisodeViewModel.triggerAdjacentPreload] 的协程主体。 */
internal suspend fun EpisodeViewModel.triggerAdjacentPreload(
    scope: CoroutineScope,
    currentQuality: VideoQualityUi,
    episodes: List<EpisodeUiItem>,
    currentIndex: Int,
    preloadVideos: Boolean,
    active: EpisodeState.Active,
    catalog: PlayCatalogUiModel,
    sel: EpisodeSelection,
    requestSession: AccountSessionSnapshot,
) {
    // Both offset sets depend on UHD quality, the last swipe direction and the direction-only
    // switch.
    val isUhd = isUhdPreloadQuality(currentQuality.code)
    val intentOnly = preloadSwipeDirectionOnly()
    val designResponseOffsets = preloadWindowOffsets(isUhd, lastEpisodeSwitchDirection, intentOnly)
    val designWarmupOffsets = preloadAddressOnlyOffsets(isUhd, lastEpisodeSwitchDirection, intentOnly)
    val credit = adjacentResolveCredit()
    val openedByEcho = credit.openedByEcho

    // Response offsets are visited before warmup offsets. ensureActive ends the loop once the
    // scope is cancelled.
    for (offset in designResponseOffsets + designWarmupOffsets) {
        scope.ensureActive()
        // Neighbours outside the list are skipped; with currentIndex 0 and offset -1,
        // getOrNull(-1) returns null.
        val episode = episodes.getOrNull(currentIndex + offset) ?: continue
        val tag = EpisodeViewModel.episodeTag(episode.episodeName, episode.episodeNum)
        // Any offset found in the warmup list counts as address-only, so it never builds a player.
        val addressOnlyOffset = offset in designWarmupOffsets
        val preloadPlayer = !addressOnlyOffset && preloadVideos && adjacentPreloadBuildsPlayer(active.screenMode, offset, currentQuality.code)
        val guestSteadyStateFullPreload = guestAdjacentFullPreload(credit.isGuest, openedByEcho, offset)
        val prebuildMode = adjacentPrebuildMode(preloadPlayer, openedByEcho, guestSteadyStateFullPreload)
        // Logged only in non-NarrowFull modes, where adjacentPreloadBuildsPlayer may decide
        // differently by offset and quality.
        if (preloadVideos && active.screenMode != ScreenMode.NarrowFull) {
            EpisodeViewModel.PreloadSwitchLogger.i {
                val prebuildLabel = if (preloadPlayer) "player" else "address_only"
                "PreloadSwitch cross-form adjacent $tag offset=$offset mode=${active.screenMode} quality=${currentQuality.code} → $prebuildLabel"
            }
        }
        logger.d {
            "triggerAdjacentPreload: begin $tag offset=$offset preloadVideos=$preloadPlayer prebuild=$prebuildMode"
        }
        // 全量预载记 in-flight，由预载协程完成时摘除
        val markedInFlight = prebuildMode == AdjacentPrebuild.FullPreload
        // Only FullPreload takes a reservation. A tag already in flight skips this whole episode,
        // including its danmaku prefetch.
        if (markedInFlight) {
            if (preloadsInFlight.isInFlight(tag)) {
                logger.d {
                    "triggerAdjacentPreload: skip $tag (in-flight)"
                }
                continue
            }
            preloadsInFlight.markStartedIfAbsent(tag)
        }
        val mode = adjacentResolveMode(
            prebuildMode,
            credit.memberReason,
            credit.skipReason,
            credit.debugAsMember,
            guestSteadyStateFullPreload,
            openedByEcho,
        )
        // QualitiesOnly skips source resolution and leaves source null, but the loop still goes on
        // to prebuild and danmaku.
        val source: ResolvedPlaySource? = if (mode != AdjacentResolveMode.QualitiesOnly) {
            // 解析失败或取消时摘掉 in-flight 占位
            try {
                resolveAdjacentSource(
                    episode, tag, active, catalog, sel, currentQuality, preloadPlayer,
                    mode == AdjacentResolveMode.Formal,
                )
            } catch (e: Throwable) {
                if (markedInFlight) {
                    preloadsInFlight.markFinished(tag)
                }
                throw e
            }
        } else {
            prefetchAdjacentQualities(episode, tag, active, catalog, sel, currentQuality)
            null
        }
        // A null source from a resolving mode means the episode is already ready or failed this
        // round. Its reservation is dropped and the rest is skipped.
        if (source == null) {
            if (markedInFlight) {
                preloadsInFlight.markFinished(tag)
            }
            if (mode != AdjacentResolveMode.QualitiesOnly) {
                logger.d {
                    "triggerAdjacentPreload: skip $tag (已就绪 / 本轮解析失败)"
                }
                continue
            }
        }
        when (prebuildMode) {
            AdjacentPrebuild.FullPreload -> {
                // A FullPreload paired with QualitiesOnly has no source, so nothing is launched;
                // its reservation was already released above.
                if (source != null) {
                    val preloadJob = scope.launch {
                        notifyEpisodePreload(tag)
                        preloadFullQuality(sel, tag, source)
                    }
                    // Fires on normal, failed or cancelled completion, so the tag never stays
                    // reserved after the job ends.
                    preloadJob.invokeOnCompletion { preloadsInFlight.markFinished(tag) }
                }
            }
            AdjacentPrebuild.InstanceOnly -> {
                scope.launch { preloadInstanceOnly(sel, tag) }
            }
            AdjacentPrebuild.None -> Unit
        }
        // 弹幕预拉：仅不需切分的短集；时长取自播放器 durationMillis
        val contentDurationMs = _activePlayerSession.value.player
            .mediaProperties.value?.durationMillis ?: 0L
        // The key includes the account session, so a different session never reuses another
        // session's danmaku cache.
        val danmakuCacheKey = DanmakuCacheKey(tag, requestSession)
        // Read under cacheLock because the cache is shared with other coroutines.
        val hasDanmakuCache = synchronized(cacheLock) { danmakuCache.containsKey(danmakuCacheKey) }
        // The duration comes from the currently active player, not the neighbour. An unknown
        // duration (0) skips the prefetch, as do durations that need segmenting.
        if (
            contentDurationMs > 0L &&
            !DanmakuSegmentPlan.shouldSegment(contentDurationMs) &&
            !hasDanmakuCache
        ) {
            scope.launch {
                preloadDanmaku(
                    active = active,
                    selection = sel,
                    episode = episode,
                    ep = tag,
                    requestSession = requestSession,
                    cacheKey = danmakuCacheKey,
                )
            }
        }
    }
}
