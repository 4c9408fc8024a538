package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.episode.model.EpisodeKey

/**
 * 每个 key 的携带位置判定只放行一次：常规判定未命中、去掉携带位置后命中时，
 * 记下该 key，之后同一 key 不再使用携带位置。
 */
internal class NearEndFinishGuard {
    private var windowSpentFor: EpisodeKey? = null

    /**
     * @return 本次 finish 是否按真实播完处理。
     */
    fun isRealFinish(
        windowSpentFor: EpisodeKey?,
        positionMs: Long,
        durationMs: Long,
        endThresholdMs: Long?,
        carriedMs: Long?,
        allowCarriedCarry: Boolean,
    ): Boolean {
        // This is true only when a non-null key equals the key whose window was already spent, so
        // a null key never counts.
        val nextEpisode = windowSpentFor != null && windowSpentFor == this.windowSpentFor
        // 该 key 的窗口已用过时不再携带位置。
        val carry = carriedMs.takeUnless { nextEpisode }
        val genuine = isFinishedAtEnd(
            positionMs,
            durationMs,
            endThresholdMs,
            carry,
            allowCarriedCarry && !nextEpisode,
        )
        // The key is marked spent only when the carried position decided the outcome: the check
        // without it passes while the check with it failed.
        if (!genuine && isFinishedAtEnd(positionMs, durationMs, endThresholdMs)) {
            this.windowSpentFor = windowSpentFor
        }
        return genuine
    }

}

/** A finish within this much of the duration is at the end. */
private const val NEAR_END_FINISH_MARGIN_MS = 3_000L

/** An upstream loss at most this long before the finish makes it an early end of stream. */
private const val CARRIED_UNREACHABLE_WINDOW_MS = 10_000L

/**
 * Whether a finish at [positionMs] is at the end: the duration is unknown, the position is within
 * [NEAR_END_FINISH_MARGIN_MS] of [durationMs], or it reached [endThresholdMs] (where the last
 * segment the server served starts). With [allowCarriedCarry] (the last segment failed), an
 * upstream loss [carriedMs] ago, within [CARRIED_UNREACHABLE_WINDOW_MS], makes it an early end.
 */
internal fun isFinishedAtEnd(
    positionMs: Long,
    durationMs: Long,
    endThresholdMs: Long?,
    carriedMs: Long? = null,
    allowCarriedCarry: Boolean = false,
): Boolean {
    val atEnd = durationMs <= 0L ||
        positionMs + NEAR_END_FINISH_MARGIN_MS >= durationMs ||
        (endThresholdMs != null && positionMs >= endThresholdMs)
    if (!atEnd) return false
    return !(allowCarriedCarry && carriedMs != null && carriedMs <= CARRIED_UNREACHABLE_WINDOW_MS)
}
