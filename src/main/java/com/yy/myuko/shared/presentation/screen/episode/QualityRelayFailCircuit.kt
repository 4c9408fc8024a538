/*
 * Counts relay failures per episode tag and reports open after two. Calling either isOpen or
 * record with a new tag restarts the count at zero.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 同一集内中继失败达到 2 次后熔断打开；换集时计数清零。 */
class QualityRelayFailCircuit {
    private var episodeTag: String? = null
    private var failures = 0

    private fun resetIfOtherEpisode(episodeTag: String) {
        if (this.episodeTag != episodeTag) {
            this.episodeTag = episodeTag
            failures = 0
        }
    }

    fun isOpen(episodeTag: String): Boolean {
        resetIfOtherEpisode(episodeTag)
        return failures >= 2
    }

    fun record(episodeTag: String, result: QualityRelayResult) {
        resetIfOtherEpisode(episodeTag)
        // Failed counts unless its reason is cancelled or old_ended. Fallback counts only for
        // no_first_frame or land_skipped_ahead. Switched never counts.
        val relayFailed = when (result) {
            is QualityRelayResult.Failed -> qualityRelayFailureFallsBackToSoftSwitch(result.reason)
            is QualityRelayResult.Fallback -> result.reason == "no_first_frame" ||
                result.reason == "land_skipped_ahead"
            is QualityRelayResult.Switched -> false
        }
        if (relayFailed) failures++
    }
}
