package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.Either
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.getStableKey
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.membership.model.isMember
import com.yy.myuko.shared.domain.playback.PlaybackFallbackSwitchesRepository
import com.yy.myuko.shared.domain.playback.ResolvePrefetchGate
import com.yy.myuko.shared.domain.playback.ResolvePrefetchMark
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.usecase.PreparedPlaySource
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import com.yy.myuko.shared.presentation.screen.episode.mapper.toDomain
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import com.yy.myuko.shared.presentation.screen.episode.preload.PreloadEntry
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.withContext

/** How long before an episode's end the next one's qualities are refreshed or its source warmed. */
internal const val NEAR_END_WARM_MS = 30_000L

/** How long an episode switch waits for a full preload of the episode under way to load its player. */
internal const val ADJACENT_IN_FLIGHT_WAIT_MS = 3_000L

/**
 * What the adjacent resolve may spend now. A member resolves formally; a guest resolves only while the
 * server has echoed prefetch ([ResolvePrefetchGate]) and it is not stopped for rate limits; otherwise
 * the skip reason says why only qualities are fetched.
 */
internal fun EpisodeViewModel.adjacentResolveCredit(): AdjacentResolveCredit {
    val isGuest = !accountSessionTracker.snapshot().isLoggedIn
    val membership = getKoin().getOrNull<MembershipRepository>()?.currentMembership?.value as? CurrentMembership.Active
    val memberReason = if (membership?.level.isMember()) "member" else null
    val openedByEcho = isGuest && ResolvePrefetchGate.guestPrefetchOpen
    val skipReason = when {
        !isGuest || memberReason != null || openedByEcho -> null
        ResolvePrefetchGate.isStopped -> "guest_rate_limited"
        else -> "guest_no_echo"
    }
    // Release builds have no member simulation.
    return AdjacentResolveCredit(skipReason, openedByEcho, memberReason, debugAsMember = false, isGuest = isGuest)
}

/** The fallback switch: adjacent preload follows the last swipe direction only. */
internal fun EpisodeViewModel.preloadSwipeDirectionOnly(): Boolean =
    getKoin().getOrNull<PlaybackFallbackSwitchesRepository>()?.current()?.preloadSwipeDirectionOnly ?: true

/**
 * Adjacent preload around the episode [active] plays: notes the direction of the last episode switch,
 * then runs the preload of the neighbours and waits for the preloads it started.
 */
internal suspend fun EpisodeViewModel.triggerAdjacentPreload(active: EpisodeState.Active, preloadVideos: Boolean) {
    val playing = active.playback as? PlaybackState.Playing ?: return
    val catalog = active.currentCatalog ?: return
    val sel = playing.selection
    val episodes = catalog.getEpisodes(sel.playerCode)
    val currentIndex = episodes.indexOfFirst { it.episodeName == sel.episodeName && it.episodeNum == sel.episodeNum }
    if (currentIndex < 0) return
    adjacentPreloadAnchorIndex?.takeIf { it != currentIndex }?.let { previous ->
        lastEpisodeSwitchDirection = if (currentIndex > previous) EpisodeSwitchDirection.Forward else EpisodeSwitchDirection.Backward
    }
    adjacentPreloadAnchorIndex = currentIndex
    // Preloads stopped under memory pressure load again in this run.
    backgroundYieldedPreloadTags.clear()
    val requestSession = accountSessionTracker.snapshot()
    coroutineScope {
        triggerAdjacentPreload(this, playing.selectedQuality.quality, episodes, currentIndex, preloadVideos, active, catalog, sel, requestSession)
    }
}

/**
 * Resolves [episode]'s source for the preload; null when it is ready already (cached, or its player
 * holds a source) or the resolve failed.
 */
internal suspend fun EpisodeViewModel.resolveAdjacentSource(
    episode: EpisodeUiItem,
    tag: String,
    active: EpisodeState.Active,
    catalog: PlayCatalogUiModel,
    sel: EpisodeSelection,
    currentQuality: VideoQualityUi,
    preloadPlayer: Boolean,
    formal: Boolean,
): ResolvedPlaySource? {
    val cached = synchronized(cacheLock) { preloadCache[tag] is PreloadEntry.Resolved }
    if (cached && (!preloadPlayer || playerPool.getLoadedPlayable(tag) != null)) return null
    val result = launchAdjacentResolve(
        nextEpisode = episode,
        nextTag = tag,
        episodeState = active,
        current = catalog,
        selection = sel,
        qualityPreference = currentQuality,
        allowSelectedQuality = true,
        formalResolveNeeded = formal,
    ).await()
    return when (result) {
        is Either.Right -> result.value
        is Either.Left -> {
            logger.d { "adjacent resolve $tag failed: ${result.value}" }
            null
        }
    }
}

/**
 * Starts (or, with [allowSelectedQuality], joins) the resolve of [nextEpisode] on [selection]'s line at
 * [qualityPreference]. A resolved source is kept in the preload cache while the account session it
 * was asked in is still current.
 */
internal fun EpisodeViewModel.launchAdjacentResolve(
    nextEpisode: EpisodeUiItem,
    nextTag: String,
    episodeState: EpisodeState.Active,
    current: PlayCatalogUiModel,
    selection: EpisodeSelection,
    qualityPreference: VideoQualityUi,
    allowSelectedQuality: Boolean,
    formalResolveNeeded: Boolean,
): Deferred<Either<PlaybackError, ResolvedPlaySource>> {
    val requestSession = accountSessionTracker.snapshot()
    return adjacentResolveFlights.launch(nextTag, join = allowSelectedQuality) {
        viewModelScope.async {
            resolveAdjacentPlaySource(current, episodeState, selection, nextEpisode, qualityPreference, this@launchAdjacentResolve, formalResolveNeeded)
                .onRight { source ->
                    synchronized(cacheLock) {
                        if (accountSessionTracker.isCurrent(requestSession, observeLoginStateUseCase.current())) {
                            preloadCache[nextTag] = PreloadEntry.Resolved(source)
                        }
                    }
                }
        }
    }
}

/**
 * Fetches only [nextEpisode]'s quality list, as a prefetch ([ResolvePrefetchMark]), and keeps it for the
 * episode's start ([qualitiesOnlyPrefetch]); a local episode or a failure keeps nothing.
 */
internal suspend fun EpisodeViewModel.prefetchAdjacentQualities(
    nextEpisode: EpisodeUiItem,
    nextTag: String,
    episodeState: EpisodeState.Active,
    current: PlayCatalogUiModel,
    selection: EpisodeSelection,
    qualityPreference: VideoQualityUi,
) {
    val nextSelection = EpisodeSelection(selection.playerCode, nextEpisode.episodeName, nextEpisode.episodeNum)
    val requestSession = accountSessionTracker.snapshot()
    val prepared = withContext(ResolvePrefetchMark()) {
        resolvePlaySourceUseCase.prepare(
            current.toDomain(),
            nextSelection.toEpisodeKey(episodeState.videoId),
            qualityPreference.toDomain(),
        )
    }
    val remote = prepared.getOrNull() as? PreparedPlaySource.Remote
    logger.d { "event=adjacent_qualities_prefetch tag=$nextTag ok=${prepared.isRight()} remote=${remote != null}" }
    if (remote == null) return
    synchronized(cacheLock) {
        if (accountSessionTracker.isCurrent(requestSession, observeLoginStateUseCase.current())) {
            qualitiesOnlyPrefetch[nextSelection] = remote
        }
    }
}

/** The quality list prefetched for [selection] while its exchange token still holds; null otherwise. */
internal fun EpisodeViewModel.qualitiesOnlyPrefetchFor(selection: EpisodeSelection): PreparedPlaySource.Remote? =
    synchronized(cacheLock) { qualitiesOnlyPrefetch[selection] }?.takeUnless { it.isExchangeTokenExpired() }

/** The prepared qualities a preload resolve of [episodeName]/[episodeNum] kept, while their exchange token holds; null otherwise. */
internal fun EpisodeViewModel.prefetchedQualitiesFor(episodeName: String, episodeNum: Int): PreparedPlaySource.Remote? =
    (synchronized(cacheLock) { prefetchedQualities[EpisodeViewModel.episodeTag(episodeName, episodeNum)]?.second } as? PreparedPlaySource.Remote)
        ?.takeUnless { it.isExchangeTokenExpired() }

/** Drops the quality-only prefetches and the prepared qualities of preload resolves; the caller holds cacheLock. */
internal fun EpisodeViewModel.clearQualitiesOnlyPrefetchLocked() {
    qualitiesOnlyPrefetch.clear()
    prefetchedQualities.clear()
}

/** Marks the start of [tag]'s full preload in the preload log. */
internal fun EpisodeViewModel.notifyEpisodePreload(tag: String) {
    EpisodeViewModel.PreloadSwitchLogger.d { "PreloadSwitch preload $tag active=${_activePlayerSession.value.episodeTag}" }
}

/**
 * Loads [source] into [tag]'s pooled player and holds it paused, so a switch to the episode resumes it.
 * The active episode's player, and one that holds the same playable already, are left alone.
 */
internal suspend fun EpisodeViewModel.preloadFullQuality(sel: EpisodeSelection, tag: String, source: ResolvedPlaySource) =
    withContext(Dispatchers.Main.immediate) {
        if (_activePlayerSession.value.episodeTag == tag) return@withContext
        val playable = source.currentPlayable
        if (playerPool.getLoadedPlayable(tag)?.getStableKey() == playable.getStableKey()) return@withContext
        val player = playerPool.acquire(tag)
        val bound = bindActivePlayable(tag, player, playable)
        if (_activePlayerSession.value.player !== player) player.pause()
        if (bound) playerPool.setLoadedPlayable(tag, playable)
        EpisodeViewModel.PreloadSwitchLogger.i { "PreloadSwitch preloaded $tag line=${sel.playerCode} bound=$bound" }
    }

/** Builds [tag]'s pooled player without a source, so a switch to the episode skips creating it. */
internal suspend fun EpisodeViewModel.preloadInstanceOnly(sel: EpisodeSelection, tag: String) {
    withContext(Dispatchers.Main.immediate) { playerPool.acquire(tag) }
    EpisodeViewModel.PreloadSwitchLogger.d { "PreloadSwitch instance $tag line=${sel.playerCode}" }
}

/** Fetches [episode]'s danmaku list into the danmaku cache under [cacheKey] while [requestSession] is current. */
internal suspend fun EpisodeViewModel.preloadDanmaku(
    active: EpisodeState.Active,
    selection: EpisodeSelection,
    episode: EpisodeUiItem,
    ep: String,
    requestSession: AccountSessionSnapshot,
    cacheKey: DanmakuCacheKey,
) {
    val key = EpisodeKey(active.videoId, selection.playerCode, episode.episodeName, episode.episodeNum)
    val list = getDanmakuListUseCase(key).getOrNull()
    if (list == null) {
        logger.d { "preloadDanmaku: failed for $ep" }
        return
    }
    synchronized(cacheLock) {
        if (accountSessionTracker.isCurrent(requestSession, observeLoginStateUseCase.current())) {
            putDanmakuCacheLocked(cacheKey, list)
        }
    }
    logger.d { "preloadDanmaku: cached ${list.size} danmaku for $ep" }
}

/** Waits until the active episode's first frame is on screen. */
internal suspend fun EpisodeViewModel.awaitActiveFirstFrameForAdjacentPreload() {
    state.first { it.isPlaybackStarted }
}

/** Outside the full-screen pager only the preload window of the active episode is kept. */
internal fun EpisodeViewModel.crossFormPreloadExit() {
    retainPreloadWindow(_activePlayerSession.value.episodeTag)
}

/** Waits until the active player is within [NEAR_END_WARM_MS] of its end. */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
private suspend fun EpisodeViewModel.awaitActiveNearEnd() {
    _activePlayerSession.flatMapLatest { session ->
        combine(session.player.currentPositionMillis, session.player.mediaProperties) { positionMs, properties ->
            val durationMs = properties?.durationMillis ?: 0L
            durationMs > 0L && durationMs - positionMs <= NEAR_END_WARM_MS
        }
    }.first { it }
}

/** The episode after [selection] on its line; null at the end. */
private fun nextEpisodeOf(catalog: PlayCatalogUiModel, selection: EpisodeSelection): EpisodeUiItem? {
    val episodes = catalog.getEpisodes(selection.playerCode)
    val index = episodes.indexOfFirst { it.episodeName == selection.episodeName && it.episodeNum == selection.episodeNum }
    return if (index < 0) null else episodes.getOrNull(index + 1)
}

/** Why [nextTag]'s warm source must be fetched again: none resolved, or its prepared exchange token ran out; null when it holds. */
private fun EpisodeViewModel.warmRefetchCause(nextTag: String): AutoplayWarmRefetchCause? = synchronized(cacheLock) {
    when {
        preloadCache[nextTag] !is PreloadEntry.Resolved -> AutoplayWarmRefetchCause.NoWarmSource
        (prefetchedQualities[nextTag]?.second as? PreparedPlaySource.Remote)?.isExchangeTokenExpired() == true ->
            AutoplayWarmRefetchCause.TokenExpired
        else -> null
    }
}

/** The address a warm source plays from; null for a local one. */
private val Playable.warmUrl: String?
    get() = when (this) {
        is Playable.Remote -> url
        is Playable.CloudVod -> fallbackUrl
        else -> null
    }

/**
 * Near the end of the episode [active] plays, fetches the next episode's quality list again when its
 * preload is missing or its exchange token ran out (once per episode).
 */
internal suspend fun EpisodeViewModel.refreshNextQualitiesNearEnd(active: EpisodeState.Active) {
    val playing = active.playback as? PlaybackState.Playing ?: return
    val catalog = active.currentCatalog ?: return
    val next = nextEpisodeOf(catalog, playing.selection) ?: return
    val nextTag = EpisodeViewModel.episodeTag(next.episodeName, next.episodeNum)
    awaitActiveNearEnd()
    val cause = warmRefetchCause(nextTag) ?: return
    if (!nearEndRefetchGuard.tryAcquire("${active.videoId}/$nextTag")) return
    logger.i { "event=near_end_qualities_refresh tag=$nextTag cause=$cause" }
    prefetchAdjacentQualities(next, nextTag, active, catalog, playing.selection, playing.selectedQuality.quality)
}

/**
 * With autoplay on, near the end of the episode [active] plays, warms the next episode's source: a
 * missing or expired one is fetched again (once per episode) into the preload cache the autoplay
 * switch takes it from.
 */
internal suspend fun EpisodeViewModel.warmNextEpisodeNearEnd(active: EpisodeState.Active) {
    if (!active.isAutoPlayEnabled) return
    val playing = active.playback as? PlaybackState.Playing ?: return
    val catalog = active.currentCatalog ?: return
    val next = nextEpisodeOf(catalog, playing.selection) ?: return
    val nextTag = EpisodeViewModel.episodeTag(next.episodeName, next.episodeNum)
    awaitActiveNearEnd()
    val latest = state.value as? EpisodeState.Active ?: return
    val latestPlaying = latest.playback as? PlaybackState.Playing ?: return
    if (latestPlaying.selection != playing.selection) return
    val decision = autoplayWarmDecision(latest.videoId, nextTag) {
        warmNextEpisodeDecision(next, nextTag, latest, catalog, latestPlaying)
    }
    logger.i {
        "event=autoplay_warm tag=$nextTag url=${decision.url != null} cause=${decision.refetchCause} " +
            "ok=${decision.refetchOk} guarded=${decision.guarded}"
    }
}

/** The warm link of [nextTag]: the cached one while it holds, else what [refetch] gives, once per episode. */
private suspend fun EpisodeViewModel.autoplayWarmDecision(
    videoId: String,
    nextTag: String,
    refetch: suspend () -> ResolvedPlaySource?,
): AutoplayWarmDecision {
    val cachedUrl = synchronized(cacheLock) { (preloadCache[nextTag] as? PreloadEntry.Resolved)?.source?.currentPlayable?.warmUrl }
    val cause = warmRefetchCause(nextTag) ?: return AutoplayWarmDecision(cachedUrl)
    if (!nearEndRefetchGuard.tryAcquire("$videoId/$nextTag")) return AutoplayWarmDecision(cachedUrl, cause, guarded = true)
    val source = refetch()
    return AutoplayWarmDecision(source?.currentPlayable?.warmUrl ?: cachedUrl, cause, refetchOk = source != null)
}
