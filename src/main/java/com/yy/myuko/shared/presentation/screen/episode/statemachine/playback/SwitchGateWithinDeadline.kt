/*
 * Waits for the ad gate before a source switch within a deadline, deciding what happens when that
 * deadline runs out. The gate runs as its own Deferred, so a timed-out wait can be followed by
 * further waits on the same result. The Boolean in the returned pair tells whether the cap path
 * produced the outcome.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.yy.myuko.shared.domain.ad.FullScreenAdSlot
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 切源广告闸门受总预算 [remainingMs] 约束地等。
 * 到点时插页在屏 → 等它播完；否则再容忍 3.5s，仍无结果就取消闸门并以
 * `capTimedOut` 放弃广告。返回值第二项为 capped 标记。
 */
internal class SwitchGateWithinDeadline(
    private val remainingMs: Long,
    private val machine: PlaybackStateMachine,
    private val selection: EpisodeSelection,
    private val slot: FullScreenAdSlot,
) {
    suspend operator fun invoke(scope: CoroutineScope): Pair<PlaybackStateMachine.GateResult, Boolean> {
        // Starting the gate with async, outside withTimeoutOrNull, means a timed-out wait does not
        // cancel the gate, and the same Deferred can be awaited again below.
        val switchGate = scope.async { machine.switchGate(selection, slot, remainingMs) }
        // One budget limits both the gate's own work and this outer wait.
        val won = withTimeoutOrNull(remainingMs) { switchGate.await() }
        if (won != null) return won to false
        // 到总上限:插页在屏 → 等它播完。
        if (machine.isFullScreenAdOnScreen()) {
            PlaybackStateMachine.Logger.i {
                "SwitchAdCap 到总上限时广告已在屏上,等它播完 slot=${slot.code} capRemainingMs=$remainingMs"
            }
            return switchGate.await() to false
        }
        // Grace window example: with remainingMs 8,000, a gate finishing at 10,000 ms falls inside
        // the window that ends at 11,500 ms, so it returns its result with capped set to true.
        val lateWon = withTimeoutOrNull(3_500L) { switchGate.await() }
        val result = if (lateWon != null) {
            lateWon to true
        } else if (machine.isFullScreenAdOnScreen()) {
            switchGate.await() to false  // 容忍窗内才起屏 → 继续等播完
        } else {
            // Cancelling keeps the gate coroutine from running on in the scope after its result
            // has been discarded.
            switchGate.cancel()
            PlaybackStateMachine.GateResult.capTimedOut to true
        }
        // This warning is reached by all three grace-window outcomes, but never when the gate wins
        // in time or the ad was already on screen.
        PlaybackStateMachine.Logger.w {
            "SwitchAdCap 到总上限放弃广告 slot=${slot.code} capRemainingMs=$remainingMs " +
                "capped=${result.second} token=${result.first.adToken != null} " +
                "signature=${result.first.adSignature != null}"
        }
        return result
    }
}
