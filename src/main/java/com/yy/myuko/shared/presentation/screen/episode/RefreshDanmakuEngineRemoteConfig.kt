/*
 * Refreshes the danmaku engine remote config through a Koin-resolved repository, then logs the
 * engine name and the effect-render flag.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.danmaku.engine.DanmakuEngineRemoteConfigRepository

private suspend fun refreshDanmakuEngineRemoteConfig(
    repository: DanmakuEngineRemoteConfigRepository,
    model: EpisodeViewModel,
) {
    repository.refresh()
    // Runs after refresh, so it shows the new values; a null engine prints "-" and the flag prints
    // 1 or 0.
    model.logger.i {
        "danmaku engine remote: ${repository.current()?.name?.lowercase() ?: "-"} " +
            "effect_render=${if (repository.effectRenderEnabled()) 1 else 0}"
    }
}

/** Refreshes the danmaku switches that may change per episode: the engine's remote config. */
internal suspend fun EpisodeViewModel.refreshPerEpisodeDanmakuSwitches() {
    // With no repository registered, nothing is refreshed or logged.
    val repository = getKoin().getOrNull<DanmakuEngineRemoteConfigRepository>() ?: return
    refreshDanmakuEngineRemoteConfig(repository, this)
}
