/*
 * Decides how to warm the next episode for autoplay. A credit check can skip the work. Otherwise
 * the chosen mode either prefetches only quality data or launches an adjacent resolve and waits
 * for it. Only a successful resolve returns a source; every other path returns null.
 */
package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.Either
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel

internal suspend fun EpisodeViewModel.warmNextEpisodeDecision(
    next: EpisodeUiItem,
    nextTag: String,
    latest: EpisodeState.Active,
    catalog: PlayCatalogUiModel,
    latestPlaying: PlaybackState.Playing,
): ResolvedPlaySource? {
    // 信用判定给出跳过理由时，不做预热解析。
    val credit: AdjacentResolveCredit = adjacentResolveCredit()
    val creditSkipReason = credit.skipReason
    if (creditSkipReason != null) {
        logger.i { "event=preload_resolve_skip tag=$nextTag reason=$creditSkipReason source=autoplay_warm" }
        return null
    }

    // The mode comes from the prebuild mode (first argument fixed to true, plus openedByEcho) and
    // the credit's member and debug flags. skipReason is always null here because of the early
    // return above.
    val warmMode = adjacentResolveMode(
        adjacentPrebuildMode(true, credit.openedByEcho),
        credit.memberReason,
        credit.skipReason,
        credit.debugAsMember,
    )

    // This mode only prefetches quality data and produces no source, so the caller gets null.
    if (warmMode == AdjacentResolveMode.QualitiesOnly) {
        prefetchAdjacentQualities(
            nextEpisode = next,
            nextTag = nextTag,
            episodeState = latest,
            current = latest.currentCatalog ?: catalog,
            selection = latestPlaying.selection,
            qualityPreference = latestPlaying.selectedQuality.quality,
        )
        return null
    }

    // Both calls fall back to the passed catalog when latest has no currentCatalog. The selected
    // quality is not allowed here, and formal resolution is requested only in Formal mode. await
    // suspends until the resolve finishes.
    val resolveResult = launchAdjacentResolve(
        nextEpisode = next,
        nextTag = nextTag,
        episodeState = latest,
        current = latest.currentCatalog ?: catalog,
        selection = latestPlaying.selection,
        qualityPreference = latestPlaying.selectedQuality.quality,
        allowSelectedQuality = false,
        formalResolveNeeded = warmMode == AdjacentResolveMode.Formal,
    ).await()

    // Right carries the resolved source to the caller. Left is logged at debug level and turned
    // into null.
    return when (resolveResult) {
        is Either.Right -> resolveResult.value
        is Either.Left -> {
            // 预热失败只记录，不向播放器报错。
            logger.d { "autoplay warm: refetch $nextTag failed (${resolveResult.value}) → skip" }
            null
        }
    }
}
