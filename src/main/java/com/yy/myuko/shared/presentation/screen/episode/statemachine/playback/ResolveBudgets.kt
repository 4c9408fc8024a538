/*
 * Holds at most one open resolve-chain budget, keyed by episode selection, plus one carried chain
 * whose spent time a retry inherits. chainFor reuses the open chain for the same selection, or
 * opens a new one seeded from a matching carry. failChain moves the open chain into carry, and
 * endChain and dropCarry discard it. Opening and failing a chain also notify the terminal-retry
 * quota.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import kotlin.time.TimeSource

/**
 * 本机的解析链预算台账：每集当前的一条 [ResolveChainBudget]（重试时承袭上一条链的耗时），
 * 以及终态页自动重试的单次额度（[ResolveTerminalRetryQuota]）。
 *
 * 非线程安全（状态机的处理串行使用）。
 */
internal class ResolveBudgets(
    private val terminalRetryQuota: ResolveTerminalRetryQuota<EpisodeSelection>,
    private val timeSource: TimeSource = TimeSource.Monotonic,
    private val log: (String) -> Unit = { PlaybackStateMachine.Logger.i { it } },
) {
    private var chain: Pair<EpisodeSelection, ResolveChainBudget>? = null

    /** 上一条链结束时留下、供下一次重试承袭的链。 */
    private var carry: Pair<EpisodeSelection, ResolveChainBudget>? = null

    /** 该集当前的解析链；没有时新开一条，并承袭同集留下的上一条链的耗时。 */
    fun chainFor(selection: EpisodeSelection, label: String): ResolveChainBudget {
        chain?.takeIf { it.first == selection }?.let { return it.second }
        val budget = ResolveChainBudget(timeSource, label, log = log)
        carry?.takeIf { it.first == selection }?.let { budget.inheritSpent(it.second) }
        // Carry is cleared even when it belonged to another selection, so a carry only lasts until
        // the next new chain opens.
        carry = null
        chain = selection to budget
        terminalRetryQuota.onOpen(selection)
        return budget
    }

    /** 本链以失败收场：留给下一次重试承袭，并记下终态页。 */
    fun failChain(selection: EpisodeSelection) {
        // Carry is only set when the open chain matches; otherwise the old carry stays, but the
        // open chain is dropped either way.
        chain?.takeIf { it.first == selection }?.let { carry = it }
        chain = null
        terminalRetryQuota.markTerminal(selection)
    }

    /** 已出首帧：本链结束，不再承袭。 */
    fun endChain() {
        chain = null
        carry = null
    }

    /** 显式重试边界：丢掉承袭的耗时。 */
    fun dropCarry() {
        carry = null
    }

    /** 终态页的自动重试：同集只放行一次。 */
    fun admitAutoRetry(selection: EpisodeSelection): Boolean = terminalRetryQuota.admitFromTerminalPage(selection)

    fun logTail(selection: EpisodeSelection): String {
        val budget = (chain ?: carry)?.takeIf { it.first == selection }?.second ?: return "budget=-"
        return "budget=${budget.label} spent_ms=${budget.spentMs()} left_ms=${budget.remainingMs()} " +
            "phases=${budget.phaseSummary()} exhausted=${budget.exhausted}"
    }
}
