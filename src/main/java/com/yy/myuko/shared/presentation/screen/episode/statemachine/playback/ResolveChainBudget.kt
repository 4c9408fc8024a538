/*
 * Tracks the total time of one resolve chain whose phases run one after another. Each call to run
 * limits its phase by the smaller of the phase's own cap and what is left of the chain budget,
 * then records the measured cost in phases. spentMs adds those costs to any time carried over from
 * an earlier chain, so the hint point and the hard cap apply across both chains. inheritSpent must
 * be called before the first run. A timeout is marked as caused by the budget or by the phase's
 * own cap, and budgetTimeoutFailure reads that mark.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticFailure
import kotlin.time.TimeSource
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 解析链总预算：一条解析链承载多个串行阶段，各阶段各有自己的 per-call 上限，
 * 整条链的累计耗时另有一个软提示节点和一个绝对硬顶。
 *
 * 非线程安全（单个协程串行使用）。
 */
class ResolveChainBudget(
    private val timeSource: TimeSource,
    val label: String,
    /** 软提示节点：累计耗时越过它时若阶段仍在跑，发一次 resolve_budget_hint 并调 onHint 回调。 */
    val hintAtMs: Long = 9_000L,
    /**
     * 绝对硬顶：累计耗时达到它后，后续 [run] 不再执行 block，直接视作超时。
     */
    val capMs: Long = 20_000L,
    private val log: (String) -> Unit = {},
) {
    // Phase name and measured cost in ms, in run order. An entry is added after every run, whether
    // the phase succeeds, times out or throws.
    private val phases = mutableListOf<Pair<String, Long>>()

    var hintShown = false
        private set

    var exhausted = false
        private set

    /**
     * 经 [inheritSpent] 承袭的前一条链的耗时；未承袭时为 0。诊断中以 carried_ms 输出。
     */
    var carriedMs = 0L
        private set

    /**
     * 最近一次 [run] 返回了 null 超时时，该次超时是否由【总预算剩余】截断（而非该次自身的
     * perCallCapMs 先打到）。true = 累计耗时已用尽 [capMs]；false = 只是这一次
     * 调用自己的上限比剩余总预算先打到，此时不置 [exhausted]。
     */
    var lastTimeoutByBudget = false
        private set
    /** 最近一次超时发生在哪个阶段 —— 供 [budgetTimeoutFailure] 拼诊断文案。 */
    private var lastTimeoutPhase: String? = null

    /**
     * 预算耗尽时的诊断失败：仅当最近一次超时由总预算截断（[lastTimeoutByBudget]）才返回，否则为 null。
     */
    fun budgetTimeoutFailure(): PlaybackDiagnosticFailure? {
        if (!lastTimeoutByBudget) return null
        val phase = lastTimeoutPhase ?: "-"
        return PlaybackDiagnosticFailure(
            code = "resolve_budget",
            message = "phase=$phase total_ms=${spentMs()} cap_ms=$capMs phases=${phaseSummary()}${carriedTail()}",
            durationMs = spentMs(),
        )
    }

    // Example: carried 4000 with phases a:3000 and b:2500 gives 9500.
    fun spentMs(): Long = carriedMs + phases.sumOf { it.second }

    // Clamped at zero, so spent 21000 against cap 20000 gives 0, not -1000.
    fun remainingMs(): Long = (capMs - spentMs()).coerceAtLeast(0L)

    /**
     * 承袭前一条链的耗时，使本链的软提示 [hintAtMs] 与硬顶 [capMs] 按新旧链累计耗时判定。
     * 必须先于本预算首个 [run] 调用。前一条链已发过软提示、或承袭耗时已越过 [hintAtMs] 时，
     * 本链视作软提示已发。
     */
    fun inheritSpent(previous: ResolveChainBudget) {
        // Throws once a phase has been recorded, because carried time must be counted before any
        // phase.
        check(phases.isEmpty()) { "inheritSpent after a phase ran" }
        val prevSpent = previous.spentMs()
        carriedMs = prevSpent
        // Example: the previous chain spent 9500 against hintAtMs 9000, so this chain counts the
        // hint as already shown and never fires it.
        hintShown = previous.hintShown || prevSpent >= hintAtMs
        log(
            "event=resolve_budget_carry label=$label carried_ms=$prevSpent " +
                "left_ms=${remainingMs()} prev_phases=${previous.phaseSummary()}",
        )
    }

    /**
     * @param perCallCapMs 该阶段自身的 per-call 上限。null = 只受剩余总预算约束。
     * @param onHint 软提示回调（只触发一次）：越过 hintAtMs 时阶段仍未结束则调用。
     * @return block 的结果；null = 超时（per-call 或总预算）。
     */
    suspend fun <T> run(
        phase: String,
        perCallCapMs: Long?,
        onHint: () -> Unit,
        block: suspend () -> T?,
    ): T? = coroutineScope {
        val spentAtStart = spentMs()
        val remaining = (capMs - spentAtStart).coerceAtLeast(0L)
        // Example: spent 15000 of 20000 leaves 5000. A per-call cap of 8000 gives 5000, and a cap
        // of 3000 gives 3000.
        val effectiveCapMs = if (perCallCapMs != null) minOf(perCallCapMs, remaining) else remaining
        val phaseStartMark = timeSource.markNow()

        // The hint fires only at a point still ahead. Spent 6000 waits 3000 from the start of the
        // phase. The job is cancelled once the block ends, so the hint fires only while the phase
        // is still running.
        val hintJob = if (!hintShown && hintAtMs > spentAtStart) {
            launch {
                delay(hintAtMs - spentAtStart)
                if (!hintShown) {
                    hintShown = true
                    log("event=resolve_budget_hint label=$label phase=$phase spent_ms=$hintAtMs phases=${phaseSummary()}")
                    onHint()
                }
            }
        } else null

        val result = try {
            // With no budget left, the block is skipped and the phase is recorded as a timeout
            // costing about 0 ms.
            if (effectiveCapMs <= 0L) null
            else withTimeoutOrNull(effectiveCapMs) { block() }
        } catch (e: Throwable) {
            hintJob?.cancel()
            val costMs = phaseStartMark.elapsedNow().inWholeMilliseconds
            phases.add(phase to costMs)
            log("event=resolve_budget_error label=$label phase=$phase error=${e::class.simpleName} cost_ms=$costMs total_ms=${spentMs()} phases=${phaseSummary()}${carriedTail()}")
            throw e
        }
        hintJob?.cancel()
        val costMs = phaseStartMark.elapsedNow().inWholeMilliseconds
        phases.add(phase to costMs)
        // A block that returns null on its own is handled the same way as a timeout.
        if (result == null) {
            // 该阶段超时：仅当本次 effectiveCapMs 就是总预算剩余（而非该阶段自身 cap 先到）
            // 才把链子判为耗尽。
            val byBudget = effectiveCapMs == remaining
            if (byBudget) exhausted = true
            lastTimeoutByBudget = byBudget
            lastTimeoutPhase = phase
            val scope = if (byBudget) "budget" else "per_call"
            log(
                "event=resolve_budget_timeout label=$label phase=$phase by=$scope " +
                    "cost_ms=$costMs total_ms=${spentMs()} cap_ms=$capMs " +
                    "per_call_cap_ms=${perCallCapMs ?: -1} phases=${phaseSummary()}${carriedTail()}",
            )
        } else {
            log("event=resolve_budget phase=$phase label=$label cost_ms=$costMs total_ms=${spentMs()} left_ms=${remainingMs()} phases=${phaseSummary()}${carriedTail()}")
        }
        result
    }

    // Example: "a:3000,b:2500", or "-" when no phase has run.
    fun phaseSummary(): String =
        phases.joinToString(",") { "${it.first}:${it.second}" }.ifEmpty { "-" }

    /** 诊断尾巴：承袭了上一链耗时时带上 carried_ms；无承袭不输出。 */
    private fun carriedTail(): String = if (carriedMs > 0L) " carried_ms=$carriedMs" else ""

    companion object
}
