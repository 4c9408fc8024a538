package com.yy.myuko.shared.presentation.screen.episode

import androidx.lifecycle.viewModelScope
import com.yy.myuko.shared.domain.danmaku.DanmakuRepository
import com.yy.myuko.shared.domain.report.filter
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot
import com.yy.myuko.shared.presentation.screen.auth.authTraceAsyncBegin
import com.yy.myuko.shared.presentation.screen.auth.authTraceAsyncEnd
import com.yy.myuko.shared.presentation.screen.episode.danmaku.pipeline.DanmakuStage
import com.yy.myuko.shared.presentation.screen.episode.danmaku.skin.DanmakuSkinStoreLookup
import com.yy.myuko.shared.presentation.screen.episode.mapper.toUiModels
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import com.yy.myuko.shared.presentation.screen.main.home.homeTraceBegin
import com.yy.myuko.shared.presentation.screen.main.home.homeTraceEnabled
import com.yy.myuko.shared.presentation.screen.main.home.homeTraceEnd
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the danmaku list for [videoId] and maps it to [DanmakuUiModel]s.
 *
 * A list cached for the same video and account session is reused; otherwise the list is fetched
 * and cached while the account session is still current. Returns an empty list when [state] isn't
 * [EpisodeState.Active] or has no selection, and the fetch failure when the fetch fails.
 */
internal suspend fun EpisodeViewModel.loadDanmakuList(
    videoId: String,
    accountSnapshot: AccountSessionSnapshot,
): Result<List<DanmakuUiModel>> {
    // These waits run before the cache lookup, so even a cache hit waits for them.
    awaitDanmakuFirstFrame(videoId, "whole")
    awaitDanmakuNetworkYield()
    refreshPerEpisodeDanmakuSwitches()

    val cacheKey = DanmakuCacheKey(videoId, accountSnapshot)
    val cachedMaybe = synchronized(cacheLock) { danmakuCache[cacheKey] }
    if (cachedMaybe != null) {
        logger.d {
            "loadDanmakuList: cache hit for $videoId, accountGeneration=${accountSnapshot.generation}, " +
                "count=${cachedMaybe.size}"
        }
        val mapped = withContext(Dispatchers.Default) {
            val stage = DanmakuStage
            val traceOn = homeTraceEnabled()
            if (traceOn) homeTraceBegin("Danmaku:parse")
            // Tracing is read once so begin and end stay paired even if it is toggled mid-parse.
            val t = TimeSource.Monotonic.markNow()
            val final = try {
                // Blocked authors are dropped before mapping to UI models.
                val filtered = blockedAuthorStore.filter(accountSnapshot.accountId, cachedMaybe) { it.author }
                sentDanmakuSkinStore.applyTo(filtered.toUiModels())
            } finally {
                if (traceOn) homeTraceEnd()
            }
            // The " cached=1" suffix tells cache-hit parse timings apart from fresh ones.
            stage.report("parse", t.elapsedNow().inWholeMilliseconds, " n=${final.size} cached=1")
            final
        }
        return Result.success(mapped)
    }

    // The state is checked only on a cache miss, so a cached list is served whatever the state.
    val activeForKey = state.value as? EpisodeState.Active ?: return Result.success(emptyList())

    val sel = activeForKey.playback?.selection
    if (sel == null) {
        return Result.success(emptyList())
    }
    val episodeKey = sel.toEpisodeKey(activeForKey.videoId)
    publishDanmakuServerSkins(activeForKey.videoId)

    val stage = DanmakuStage
    val fetchLabel = "fetch"
    val traceOn = homeTraceEnabled()
    // A fresh cookie per fetch pairs this async begin with its end.
    val corr = ++stage.cookie
    if (traceOn) authTraceAsyncBegin("Danmaku:$fetchLabel", corr)
    val fetchMark = TimeSource.Monotonic.markNow()
    // The finally block ends the async trace even when the use case throws or is cancelled.
    val fetchResult = try {
        getDanmakuListUseCase(episodeKey)
    } finally {
        if (traceOn) authTraceAsyncEnd("Danmaku:$fetchLabel", corr)
    }
    // A size of -1 marks a failed fetch in the stage report.
    stage.report(fetchLabel, fetchMark.elapsedNow().inWholeMilliseconds, " n=${fetchResult.getOrNull()?.size ?: -1}")
    val fetched = fetchResult.getOrNull()
    if (fetched != null) {
        // Only cache the list while the account session that requested it is still current.
        val stored = synchronized(cacheLock) {
            // The session check and the put share the lock that guards cache reads.
            val updated = accountSessionTracker.isCurrent(accountSnapshot, observeLoginStateUseCase.current())
            if (updated) {
                putDanmakuCacheLocked(cacheKey, fetched)
            }
            updated
        }
        // When the session has gone stale, the list is neither cached nor logged but is still
        // mapped and returned below.
        if (stored) {
            logger.d {
                "loadDanmakuList: fetched ${fetched.size} danmaku for $videoId, " +
                    "accountGeneration=${accountSnapshot.generation}"
            }
        }
    } else {
        // A failed result always carries its cause; it is passed on unchanged.
        val cause = checkNotNull(fetchResult.exceptionOrNull())
        logger.w { "loadDanmakuList: failed for $videoId: ${cause.message}" }
        return Result.failure(cause)
    }

    // The fetch succeeded here, so this never throws.
    val uiList = fetchResult.getOrThrow()
    val mappedList = withContext(Dispatchers.Default) {
        val stage = DanmakuStage
        val parseTraceOn = homeTraceEnabled()
        if (parseTraceOn) homeTraceBegin("Danmaku:parse")
        val t2 = TimeSource.Monotonic.markNow()
        val final = try {
            val filtered = blockedAuthorStore.filter(accountSnapshot.accountId, uiList) { it.author }
            sentDanmakuSkinStore.applyTo(filtered.toUiModels())
        } finally {
            if (parseTraceOn) homeTraceEnd()
        }
        stage.report("parse", t2.elapsedNow().inWholeMilliseconds, " n=${final.size}")
        final
    }
    return Result.success(mappedList)
}

/**
 * Loads [videoId]'s danmaku config from the server and hands its skins to [DanmakuSkinStoreLookup],
 * where the send panel and the store read them; a failed load keeps the skins known before.
 */
private fun EpisodeViewModel.publishDanmakuServerSkins(videoId: String) {
    val repository = getKoin().getOrNull<DanmakuRepository>() ?: return
    viewModelScope.launch { repository.getServerConfig(videoId).onRight { DanmakuSkinStoreLookup.publish(it.skins) } }
}
