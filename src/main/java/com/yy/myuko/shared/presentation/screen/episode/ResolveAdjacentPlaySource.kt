/*
 * Resolves the play source for a neighbouring episode in the use case's two steps, prepare then
 * resolvePrepared, both run under the same coroutine context element. The key joins the active
 * video and the selected player code with the neighbour's name and number, and the current quality
 * is reused as is. Errors from either step go straight back to the caller. On success, a preload
 * resolve may also update the view model's prefetch map, which is read together with preloadCache
 * under cacheLock.
 */
package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.Either
import arrow.core.left

import com.yy.myuko.feature.videoplayer.player.getStableKey
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playback.ResolvePrefetchMark
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.usecase.PreparedPlaySource
import com.yy.myuko.shared.presentation.screen.episode.mapper.toDomain
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.withContext

/**
 * 相邻集二段式解析：先 prepare，再 resolvePrepared。
 *
 * `formal = true`：正式解析，只记录日志。
 * `formal = false`：预载解析，结果带预取标记；来源为远程时同时写入 [EpisodeViewModel.prefetchedQualities]。
 */
internal suspend fun resolveAdjacentPlaySource(
    catalogUi: PlayCatalogUiModel,
    active: EpisodeState.Active,
    selection: EpisodeSelection,
    adjacent: EpisodeUiItem,
    currentQualityUi: VideoQualityUi,
    model: EpisodeViewModel,
    formal: Boolean,
): Either<PlaybackError, ResolvedPlaySource> {
    val catalog = catalogUi.toDomain()
    // The video id comes from the active state and the player code from the selection, so the
    // neighbour is resolved with the same player code as the current episode.
    val adjacentKey = EpisodeKey(
        videoId = active.videoId,
        playerCode = selection.playerCode,
        episodeName = adjacent.episodeName,
        episodeNum = adjacent.episodeNum,
    )
    val quality = currentQualityUi.toDomain()
    // 解析前先预热脚本引擎。
    model.resolvePlaySourceUseCase.prewarmScriptEngine()
    // A prepare failure returns at once, so resolvePrepared is never called and nothing is cached.
    // A preload resolve runs as a prefetch (ResolvePrefetchMark); a formal one as a plain resolve.
    val prefetchMark = if (formal) EmptyCoroutineContext else ResolvePrefetchMark()
    val preparedResult = withContext(prefetchMark) { model.resolvePlaySourceUseCase.prepare(catalog, adjacentKey, quality) }
    // The Left is rebuilt with left() because its right type is PreparedPlaySource, not
    // ResolvedPlaySource; this returns from the whole function.
    val prepared = when (preparedResult) {
        is Either.Left -> return preparedResult.value.left()
        is Either.Right -> preparedResult.value
    }
    val resolved = withContext(prefetchMark) {
        model.resolvePlaySourceUseCase.resolvePrepared(prepared, catalog, adjacentKey, quality)
    }
    return when (resolved) {
        is Either.Left -> resolved
        is Either.Right -> {
            var source = resolved.value
            if (formal) {
                model.logger.i {
                    "event=adjacent_resolve_formal episode=" +
                        EpisodeViewModel.episodeTag(adjacent.episodeName, adjacent.episodeNum)
                }
            } else {
                // copy marks only preload results as prefetched; formal results keep fromPrefetch
                // as the use case returned it.
                source = source.copy(fromPrefetch = true)
                // Only remote prepared sources are recorded; other kinds still return the marked
                // source but leave the map untouched.
                if (prepared is PreparedPlaySource.Remote) {
                    val episodeTag = EpisodeViewModel.episodeTag(adjacent.episodeName, adjacent.episodeNum)
                    // 只保留仍在预载缓存中的集，再记下本集的可播放键与预备来源。
                    synchronized(model.cacheLock) {
                        // Drops entries whose tags are no longer in preloadCache but keeps this
                        // episode's tag even if it is not cached yet. For example, map keys {E1,
                        // E2}, cache keys {E2} and tag E3 leave {E2} before E3 is written.
                        model.prefetchedQualities.keys.retainAll(model.preloadCache.keys + episodeTag)
                        // Pairs the current playable's stable key with the prepared source,
                        // replacing any earlier entry for this tag.
                        model.prefetchedQualities[episodeTag] = source.currentPlayable.getStableKey() to prepared
                    }
                }
            }
            Either.Right(source)
        }
    }
}
