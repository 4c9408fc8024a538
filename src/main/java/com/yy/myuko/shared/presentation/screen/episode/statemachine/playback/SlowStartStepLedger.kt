/*
 * Computes slow-start helper values and keeps a per-key ledger of the recovery step, the startup
 * windows, the render flags, the cap steps and the tap budgets. The helpers are pure. For example,
 * startupTapOffsetMs maps 30,001 to 0 and 12,000 to 12,000. One lock guards every collection in
 * the ledger. armAttempt and consumeWindow pair up through armId, so only the attempt that armed a
 * window can consume it. clearTapBudget is what marks a key as rendered.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import kotlin.time.Duration.Companion.milliseconds

/**
 * 剩余上限：[capMs] 减去已用的 [elapsedMs]，不低于 0；[capMs] 为 null 时返回 null。
 */
fun remainingStallCapMs(capMs: Long?, elapsedMs: Long): Long? =
    capMs?.let { (it - elapsedMs).coerceAtLeast(0L) }

/**
 * 读秒 key：把 episodeTag 中第一个 ':' 换成 '|'。
 */
fun slowStartKeyOfEpisodeTag(episodeTag: String): String =
    episodeTag.replaceFirst(':', '|')

/**
 * 该 episodeTag 这次能否开新的 watch：非活跃集，或 [forceNew] 时换新墙钟。
 */
internal fun startsNewSlowStartWatch(
    activeEpisodeTag: String,
    episodeTag: String,
    forceNew: Boolean,
): Boolean = activeEpisodeTag != episodeTag || forceNew

/**
 * 当前集启动圈偏移：null、负值或 >30s 视为无效 → 0。
 */
internal fun startupTapOffsetMs(tapMs: Long?): Long =
    if (tapMs == null || tapMs < 0L || tapMs > 30_000L) 0L else tapMs

/**
 * 单源启动圈是否武装：[blocked] 时不武装；否则档内（[step] 非空）或 [pending] 且 [allowed] 时武装。
 */
internal fun shouldArmSingleStartupRound(
    step: SlowStartStep?,
    pending: Boolean,
    allowed: Boolean,
    blocked: Boolean,
): Boolean = !blocked && (step != null || (pending && allowed))

/**
 * 启动圈上限剪裁仅在 [suppressed] 与 [overridden] 均为 false 时生效。
 */
internal fun startupCapCutApplies(suppressed: Boolean, overridden: Boolean): Boolean =
    !suppressed && !overridden

/**
 * 慢起播台账（按集 key，见 [decodeRetryKey]）：本集走到的补救步骤、每次重试武装的起播窗口与
 * 是否已出帧、起播帽步是否已迈出、撤销重启标记与点按预算。所有读写都在同一把锁下。
 *
 * [startupCapUnconditional] 为 true 时起播帽不看帽步、只看降级与撤销重启（见 startupCapCutApplies）。
 */
class SlowStartStepLedger(
    val startupCapUnconditional: Boolean = false,
    private val startupWindowMs: Long = DEFAULT_STARTUP_WINDOW_MS,
    private val nowWallMs: () -> Long = { kotlinx.datetime.Clock.System.now().toEpochMilliseconds() },
    private val timeSource: kotlin.time.TimeSource = kotlin.time.TimeSource.Monotonic,
) {
    // A single monitor covers every collection and the armId counter, so any new accessor must
    // also synchronize on it.
    private val lock = Any()
    private val steps = mutableMapOf<String, SlowStartStep>()
    private val windows = mutableMapOf<String, StartupWindow>()
    private val rendered = mutableSetOf<String>()
    private val capSteps = mutableSetOf<String>()
    private val revertRestarts = mutableSetOf<String>()
    private val tapBudgetSpent = mutableSetOf<String>()
    // The counter is pre-incremented, so the first armId is 1. clearAll does not reset it, so ids
    // stay unique across clears.
    private var nextArmId = 0L

    /** 记下本集走到的补救步骤（后一步覆盖前一步）。 */
    fun record(key: String, step: SlowStartStep) = synchronized(lock) { steps[key] = step }

    // Returns null when no step has been recorded for the key, or after clearAll.
    fun stepOf(key: String): SlowStartStep? = synchronized(lock) { steps[key] }

    /** 为本集新的一次起播尝试武装起播窗口：新 armId，出帧标记清掉。 */
    fun armAttempt(key: String): StartupWindow = synchronized(lock) {
        // Both deadlines come from the same window length. With a wall clock of 1,000 and the
        // default 15,000, the wall deadline is 16,000. The monotonic mark is immune to wall-clock
        // changes.
        val window = StartupWindow(
            deadlineWallMs = nowWallMs() + startupWindowMs,
            deadlineMark = timeSource.markNow() + startupWindowMs.milliseconds,
            armId = ++nextArmId,
        )
        // Replacing the window drops the previous armId, so a late consumeWindow from the older
        // attempt fails.
        windows[key] = window
        // Clearing the flag ties renderedSinceAttempt to this attempt only, until clearTapBudget
        // marks it again.
        rendered -= key
        window
    }

    fun startupWindow(key: String): StartupWindow? = synchronized(lock) { windows[key] }

    /** 消费本集的起播窗口：仍是 [armId] 这一次武装时移除并返回 true。 */
    fun consumeWindow(key: String, armId: Long): Boolean = synchronized(lock) {
        // Covers both the missing-window case and a re-arm. If the window was armed as 3 and
        // re-armed as 4, calling consumeWindow(key, 3) returns false and leaves window 4 in place.
        if (windows[key]?.armId != armId) return@synchronized false
        windows -= key
        true
    }

    /** 本次武装后是否已出帧。 */
    fun renderedSinceAttempt(key: String): Boolean = synchronized(lock) { key in rendered }

    // Only clearAll removes entries from this set.
    fun markStartupCapStep(key: String) = synchronized(lock) { capSteps += key }

    fun startupCapStepTaken(key: String): Boolean = synchronized(lock) { key in capSteps }

    fun revertRestarted(key: String): Boolean = synchronized(lock) { key in revertRestarts }

    fun clearRevertRestart(key: String) = synchronized(lock) { revertRestarts -= key }

    /** 起播帽到点停播时用掉本集的点按预算。 */
    fun spendTapBudget(key: String) = synchronized(lock) { tapBudgetSpent += key }

    /** 本集已出帧：点按预算复原，起播窗口记为已出帧。 */
    fun clearTapBudget(key: String) = synchronized(lock) {
        tapBudgetSpent -= key
        // Only this call adds to rendered, so clearing the tap budget is also what makes
        // renderedSinceAttempt true.
        rendered += key
    }

    /** 换源/换线后整本清空。 */
    fun clearAll() = synchronized(lock) {
        // Wipes every per-key record, but nextArmId keeps counting.
        steps.clear()
        windows.clear()
        rendered.clear()
        capSteps.clear()
        revertRestarts.clear()
        tapBudgetSpent.clear()
    }

    companion object {
        /** 一次起播尝试的窗口长度。 */
        const val DEFAULT_STARTUP_WINDOW_MS: Long = 15_000L
    }
}
