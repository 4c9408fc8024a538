/*
 * Writes one preload-switch line to PreloadSwitchLogger for each non-null key and drops null keys
 * without logging.
 */
package com.yy.myuko.shared.presentation.screen.episode

import kotlinx.coroutines.flow.FlowCollector

private object PreloadSwitchLogCollector : FlowCollector<PreloadSwitchLogKey?> {
    override suspend fun emit(value: PreloadSwitchLogKey?) {
        val key = value ?: return
        EpisodeViewModel.PreloadSwitchLogger.i { preloadSwitchLogLine(key) }
    }
}
