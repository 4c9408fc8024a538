/*
 * Decides before each pre-roll warm-up item whether to skip it. Marks made by markGated live in
 * this instance's own ledger, so only this guard's skipReason sees them.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import androidx.compose.runtime.internal.StabilityInferred

/**
 * 预热每项起跑前的跳过判定：未登录，或该集已登记过门禁放行 → 跳过。
 */
@StabilityInferred(parameters = 0)
public class PreRollWarmGuard(private val isLoggedIn: () -> Boolean) {

    private val gated = AdGatePassedLedger()

    /** 登记该集已通过门禁，与 [skipReason] 共用同一台账。 */
    public fun markGated(videoId: String, episodeNum: Int) {
        gated.mark(videoId, episodeNum)
    }

    /**
     * 返回跳过原因码；`null` 表示不跳过。
     *
     * - not_logged_in：未登录
     * - gated_before：该集已登记过门禁放行
     */
    public fun skipReason(videoId: String, episodeNum: Int): String? = when {
        // Login is read fresh on every call and checked first, so a logged-out user gets
        // not_logged_in even for an episode already marked.
        !isLoggedIn() -> "not_logged_in"
        gated.contains(videoId, episodeNum) -> "gated_before"
        else -> null
    }
}
