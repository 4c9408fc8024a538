/*
 * Handles each login state emission. Under watchDurationLock it updates accountSessionTracker and
 * starts a new watch session only if the tracker snapshot changed. A change then clears the
 * preload, prefetch, adjacent-resolve and danmaku caches under cacheLock, logs the evicted
 * episodes and dispatches the new snapshot as an action.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.auth.model.LoginState
import kotlinx.coroutines.flow.FlowCollector

internal class AccountSessionObserver(
    private val viewModel: EpisodeViewModel,
) : FlowCollector<LoginState> {
    override suspend fun emit(value: LoginState) {
        val tick = synchronized(viewModel.watchDurationLock) {
            viewModel.accountSessionTracker.snapshot().let { prev ->
                viewModel.accountSessionTracker.update(value)
                // Comparing snapshots before and after the update means a repeated or irrelevant
                // emission yields a null tick and skips all invalidation.
                viewModel.accountSessionTracker.snapshot().takeIf { it != prev }?.also {
                    viewModel.watchSessionId = viewModel.newWatchSessionId()
                    viewModel.watchSessionVideoId = null
                    viewModel.watchDurationTracker?.startSession(viewModel.watchSessionId)
                }
            }
        }
        if (tick != null) {
            val evictedEpisodes = synchronized(viewModel.cacheLock) {
                // Keys are copied before clearing so the log can list what was evicted.
                viewModel.preloadCache.keys.toList().also {
                    viewModel.preloadCache.clear()
                    viewModel.clearQualitiesOnlyPrefetchLocked()
                    viewModel.adjacentResolveFlights.invalidateAll()
                    viewModel.danmakuCache.clear()
                }
            }
            viewModel.logger.i {
                "event=preload_cache_invalidate scope=all eps=$evictedEpisodes reason=account_changed"
            }
            viewModel.dispatchAction(
                EpisodeAction.InternalDanmakuAccountSessionChanged(tick),
            )
        }
    }
}
