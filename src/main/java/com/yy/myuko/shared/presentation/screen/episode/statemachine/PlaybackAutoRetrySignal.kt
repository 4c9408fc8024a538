/*
 * Signals for playback auto-retry: a retry firing, with its leg, source, attempt and reopen flag;
 * a retry being scheduled; or retries cleared.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine

internal sealed interface PlaybackAutoRetrySignal {
    data class Fire(
        val leg: String,
        val source: String,
        val attempt: Int,
        val reopen: Boolean,
    ) : PlaybackAutoRetrySignal

    data class Scheduled(val attempt: Int, val total: Int) : PlaybackAutoRetrySignal
    data class Cleared(val total: Int) : PlaybackAutoRetrySignal
}
