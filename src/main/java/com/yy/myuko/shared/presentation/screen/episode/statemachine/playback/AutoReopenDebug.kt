/*
 * current is computed lazily on first read and always yields the shared OFF instance, so callers
 * see null for both ttlMs and backoffMs.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import androidx.compose.runtime.internal.StabilityInferred

/**
 * 自动重开 source URL 的调试参数（TTL / 退避）。OFF（两项均为 null）表示不覆盖默认行为；
 * [current] 恒为 OFF。
 */
@StabilityInferred(parameters = 0)
internal data class AutoReopenDebug(
    val ttlMs: Long?,
    val backoffMs: List<Long>?,
) {
    companion object {
        private val RANGE_MS = 100L..600_000L
        private val OFF = AutoReopenDebug(null, null)

        val current: AutoReopenDebug by lazy { OFF }
    }
}
