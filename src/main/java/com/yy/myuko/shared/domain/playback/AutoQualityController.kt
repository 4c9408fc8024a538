/*
 * Decides when playback should move one quality level up or down, using only times and
 * measurements the caller passes in. The caller feeds periodic snapshots to onSnapshot, which
 * smooths throughput, advances the outage judge and returns Hold, StepUp or StepDown. A non-Hold
 * result stays pending until onSwitchApplied or onSwitchFailed arrives, or until 15 s of snapshot
 * time pass. Buffering callbacks build the stall history; Auto mode steps down on long stalls or
 * low buffer and up after a sustained healthy streak, while Manual mode steps down only after
 * repeated or lengthy stalls.
 */
package com.yy.myuko.shared.domain.playback

/**
 * 自动画质决策引擎。纯逻辑、无时钟、无平台依赖——所有时间通过 [AutoQualitySnapshot.atMs] 及各回调的时间参数外部注入。
 *
 * 调用方职责：事件路由 + 定期派发快照。控制器不自行计时。
 *
 * - [onSnapshot]：核心决策方法；返回 [AutoQualityDecision] 供调用方应用，[AutoQualityDecision.Hold] 表示不动作。
 * - [onSwitchApplied]/[onSwitchFailed]：应用切换与 15s 超时的回执。
 * - [onBufferingStart]/[onBufferingEnd]：记录卡顿耗时 + Auto 模式下降急切标志 + OutageJudge 累积。
 * - [onManualSwitch]：外部人工选画质 → Manual 模式，清上下行尝试状态。
 * - [onExternalSwitch]：非本控制器发起的画质切换生效时调，用于同步 lastDownAtMs 与 noMoreDownThisEpisode；
 *   不计 episodeSwitches、不进 pending。
 * - [startEpisode]：换集时重置所有状态。
 * - [setMode]：模式切换；保留 currentCode、levels、缓冲状态等。
 * - [clearStalls] / [updateLevels] / [debugLine]：辅助接口。
 */
class AutoQualityController {
    // --- 配置 ---
    private var capRank: Int = 1080

    /**
     * Kept in ascending rank order by startEpisode and updateLevels; the next-higher lookup and
     * lowerSwitchable both rely on that order.
     */
    private var levels: List<AutoQualityLevel> = emptyList()

    // --- 状态 ---
    private var mode: AutoQualityMode = AutoQualityMode.Auto
    /**
     * Matched case-insensitively against level codes; when null or absent from levels, onSnapshot
     * holds with "no_level".
     */
    private var currentCode: String? = null

    /** Tick 缓冲等待临时状态：Buffering 开始时记录，结束时算耗时进 stalls。 */
    private var stallStartedAtMs: Long? = null

    /**
     * Completed stalls in arrival order, oldest first; evaluateManual trims entries older than 120
     * s from the front, and downgrades, manual switches and clearStalls empty it.
     */
    private val stalls: ArrayDeque<Pair<Long, Long>> = ArrayDeque() // (startAtMs, durMs)

    /**
     * Its note result drives the outage downgrade path; it is reset per episode and its window is
     * cleared after each applied downgrade.
     */
    private val outage = OutageJudge()

    /**
     * Moving average with weight 0.3 on the new sample: a previous 1,000,000 and a sample of
     * 2,000,000 give 1,300,000. The first positive sample seeds it directly, and startEpisode
     * leaves it as is.
     */
    private var smoothedThroughputBps: Long? = null

    /** Auto 模式下降急切触发标记：由 onBufferingEnd 在 elapsed>=2000 时置位，下一 tick 可即时下切。 */
    private var pendingLongStall: Boolean = false

    /**
     * Snapshot time when the current run of up-eligible ticks began; holdAndReset, buffering, mode
     * changes and switch receipts clear it.
     */
    private var upStreakStartedAtMs: Long? = null
    /**
     * Counts streak ticks whose throughput sample was fast enough for the next level; at least 3
     * are needed on top of 20 s of elapsed time.
     */
    private var upStreakValidSamples: Int = 0
    /**
     * Time of the latest applied or external downgrade; it blocks upgrades for 60 s and outage
     * downgrades for up to and including 60 s.
     */
    private var lastDownAtMs: Long? = null

    // 集内切换计数 + 熔断
    private var episodeSwitches: Int = 0
    /**
     * Set only when a switch applied in Manual mode answered a StepDown or lowered the rank; a
     * later rank increase then sets noMoreDownThisEpisode.
     */
    private var manualDowngradedThisEpisode: Boolean = false
    /**
     * Once true, Manual evaluation always holds and the outage path finds no target in Manual
     * mode; Auto evaluation does not read it.
     */
    private var noMoreDownThisEpisode: Boolean = false

    /** 挂起状态判别式：pending != null 表示已发出一次下行或上行尝试，正等待回执；非 null 时其余 tick 一律 Hold。 */
    private var pending: AutoQualityDecision? = null

    /** pending 最近一次被设定的 atMs；清 pending 时一并清空。用来做 15s 超时检测。 */
    private var pendingSinceMs: Long? = null

    /** 最近一次决策的原因码，仅供 [debugLine] 使用。 */
    private var lastWhy: String = "-"

    /**
     * Call before the first snapshot of each episode; every field returns to its start value
     * except smoothedThroughputBps and lastWhy.
     */
    fun startEpisode(
        levels: List<AutoQualityLevel>,
        currentCode: String,
        mode: AutoQualityMode,
        capRank: Int,
    ) {
        this.levels = levels.sortedBy { it.rank }
        this.currentCode = currentCode
        this.mode = mode
        this.capRank = capRank
        stallStartedAtMs = null
        pendingLongStall = false
        stalls.clear()
        upStreakStartedAtMs = null
        upStreakValidSamples = 0
        lastDownAtMs = null
        episodeSwitches = 0
        manualDowngradedThisEpisode = false
        noMoreDownThisEpisode = false
        outage.reset()
        clearPending()
    }

    /**
     * Only replaces the ladder; current code, stalls, streak and pending are kept, so a current
     * code missing from the new ladder makes snapshots hold with "no_level".
     */
    fun updateLevels(levels: List<AutoQualityLevel>) {
        this.levels = levels.sortedBy { it.rank }
    }

    fun setMode(mode: AutoQualityMode) {
        this.mode = mode
        // 模式切换不清 currentCode / 缓冲状态，但清连续上行计数。
        resetUpStreak()
    }

    /** 人工选画质：切到 Manual 模式；曾降档后又升档 → 记 noMore 开关；stalls 清零；pending 清 null。 */
    fun onManualSwitch(code: String, url: String? = null) {
        // prev and now are resolved around the code change so their ranks can be compared; if
        // either is null, the first lock rule is skipped.
        val prev = currentLevel()
        currentCode = code
        val now = currentLevel()
        mode = AutoQualityMode.Manual
        clearPending()
        if (manualDowngradedThisEpisode && prev != null && now != null && now.rank > prev.rank) {
            // 本集曾降档后又升档：锁住后续降档
            noMoreDownThisEpisode = true
        }
        // 第二条路径：即使本集从未降档，只要新梯档 rank 高于 [url] 对应的梯档，也锁住后续降档。
        if (url != null) {
            // The url argument is looked up as a level code, case-insensitively; with no match,
            // the lock is left unchanged.
            val x = levels.firstOrNull { it.code.equals(url, ignoreCase = true) }
            if (x != null && now != null && now.rank > x.rank) {
                noMoreDownThisEpisode = true
            }
        }
        // 人工切换：立即清空 stalls，基于新画质重新评估
        stalls.clear()
        // pendingLongStall is only read in Auto evaluation, so clearing it keeps a stall from
        // before this choice from forcing a downgrade if Auto mode is set again.
        pendingLongStall = false
        resetUpStreak()
    }

    /**
     * 外部（非本控制器发起）切换已应用时调：降档时更新 lastDownAtMs；本集曾人工降档后升档时记 noMoreDownThisEpisode。
     * 不计入 episodeSwitches，也不进入 pending。
     *
     * rank 降低视为“降档”。
     */
    fun onExternalSwitch(code: String, nowMs: Long) {
        val prev = currentLevel()
        currentCode = code
        val now = currentLevel()
        // 清 pending 与连续上行计数。
        clearPending()
        resetUpStreak()
        if (prev != null && now != null) {
            // A lower rank starts the 60 s cooldown and drops the stall history, as an applied
            // StepDown does, but leaves the outage window and episodeSwitches unchanged.
            if (now.rank < prev.rank) {
                lastDownAtMs = nowMs
                stalls.clear()
                pendingLongStall = false
            } else if (now.rank > prev.rank && manualDowngradedThisEpisode) {
                // 与 onManualSwitch 对称：曾降档 + 现档 rank 回升 → 标 noMore，封死后续降档。
                noMoreDownThisEpisode = true
            }
        }
    }

    /** 缓冲开始：记 stallStartedAtMs（仅当尚未 stalling）+ 清上行连续状态。 */
    fun onBufferingStart(nowMs: Long) {
        // Repeated start calls without an end keep the first start time, so one stall is counted
        // once by both the history and the outage judge.
        if (stallStartedAtMs == null) {
            stallStartedAtMs = nowMs
            outage.onBufferingStart()
        }
        // 任何缓冲事件都打断上行连续观察。
        resetUpStreak()
    }

    /**
     * 缓冲结束：累积 stalls + Auto 模式下降急切标志。
     *
     * 若 [stallStartedAtMs] 为 null，不凭空造事件，直接 return。
     * 负耗时被 coerceAtLeast(0)；耗时 < 2000 照记入 stalls 但不置位。
     */
    fun onBufferingEnd(nowMs: Long) {
        val startedAt = stallStartedAtMs ?: return
        stallStartedAtMs = null
        outage.onBufferingEnd()
        // Example: a start at 10,000 and an end at 12,500 give 2,500 ms, which is recorded and
        // sets the long-stall flag; an end before the start records 0.
        val dur = (nowMs - startedAt).coerceAtLeast(0L)
        stalls.addLast(startedAt to dur)
        if (dur >= 2000L) pendingLongStall = true
    }

    /**
     * 核心决策入口。返回 [AutoQualityDecision]：调用方据此决定是否切换画质。
     *
     * 调用方职责：
     * - [AutoQualityDecision.Hold] 不动作；
     * - [AutoQualityDecision.StepUp]/[AutoQualityDecision.StepDown] 调 switchToQuality，并把 switch 起始时刻记下，后续
     *   调 [onSwitchApplied] / [onSwitchFailed] 回执（15s 超时由本方法 tick 内部检测）。
     */
    fun onSnapshot(snapshot: AutoQualitySnapshot): AutoQualityDecision {
        val now = snapshot.atMs
        // Zero or negative throughput counts as no sample here, while the outage judge still
        // receives the raw value.
        val throughput = snapshot.throughputBps?.takeIf { it > 0 }

        if (throughput != null) {
            smoothedThroughputBps = smoothedThroughputBps?.let {
                (it + 0.3 * (throughput - it)).toLong()
            } ?: throughput
        }

        // pending 超时回退
        if (pending != null && pendingSinceMs != null && now - pendingSinceMs!! >= 15000L) {
            // A switch left unanswered for 15 s of snapshot time is treated as failed, which
            // clears pending so that this same tick can decide again.
            onSwitchFailed()
        }

        // outage 运行（Auto/Manual 都管，滚动窗口需要持续推进）
        val outageFired = outage.note(now, snapshot.throughputBps, snapshot.noDataMs)

        // 守卫
        val cur = currentLevel() ?: run {
            return hold("no_level")
        }
        if (pending != null) {
            // 已有待回执的切换：不再决策。
            return hold("pending")
        }

        // outage 热路径：best-effort 自降
        if (outageFired) {
            // When onOutage returns null, Hold is returned directly and lastWhy keeps the reason
            // onOutage set.
            val downDecision = onOutage(now, cur) ?: return AutoQualityDecision.Hold
            lastWhy = "step"
            pending = downDecision
            pendingSinceMs = now
            return downDecision
        }

        // After 4 controller switches this episode, both evaluations stop; the outage path above
        // runs before this check and applies its own lock check.
        if (isLocked()) return hold("locked")

        lastWhy = if (mode == AutoQualityMode.Manual) "manual" else "-"
        val decision = when (mode) {
            AutoQualityMode.Auto -> evaluateAuto(now, cur, throughput, snapshot.bufferAheadMs)
            AutoQualityMode.Manual -> evaluateManual(now, cur)
        }
        // Only non-Hold decisions become pending, so a Hold never waits for a receipt.
        if (decision != AutoQualityDecision.Hold) {
            lastWhy = "step"
            pending = decision
            pendingSinceMs = now
        }
        return decision
    }

    private fun evaluateAuto(
        now: Long,
        cur: AutoQualityLevel,
        throughputBps: Long?,
        bufferAheadMs: Long?,
    ): AutoQualityDecision {
        // Elapsed time of an ongoing stall; 2,000 ms or more triggers a downgrade without waiting
        // for onBufferingEnd.
        val stallDur = stallStartedAtMs?.let { now - it }
        val slowForCurrent = stallDur?.let { it >= 2000L } == true
        // Low buffer counts only below 3 s of buffer when smoothed throughput is under the
        // estimate for the current rank; a missing buffer or average means no.
        val slowByBuffer = run {
            val buf = bufferAheadMs ?: return@run false
            if (buf >= 3000L) return@run false
            val smoothed = smoothedThroughputBps ?: return@run false
            smoothed < AutoQualityBitrate.estimateBps(cur.rank)
        }
        // When stall and low buffer both apply, the reason code is Stall.
        val byStall = pendingLongStall || slowForCurrent
        val slow = byStall || slowByBuffer

        if (slow) {
            // The flag is consumed even when no lower switchable level exists, so one long stall
            // requests at most one downgrade.
            pendingLongStall = false
            resetUpStreak()
            val target = lowerSwitchable(cur) ?: return hold("down_no_target")
            return AutoQualityDecision.StepDown(
                target = target.code,
                reason = if (byStall) AutoQualityReason.Stall else AutoQualityReason.LowBuffer,
                notifyUser = false,
            )
        }
        // A stall shorter than 2 s blocks upgrades without touching the streak, which
        // onBufferingStart already reset.
        if (stallStartedAtMs != null) return hold("stalling")

        // Levels are ascending, so this is the next rank up; a non-switchable neighbour blocks
        // climbing instead of being skipped.
        val upTarget = levels.firstOrNull { it.rank > cur.rank } ?: return holdAndReset("top")
        if (upTarget.rank > capRank) return holdAndReset("cap")
        if (!upTarget.switchable) return holdAndReset("up_not_switchable:${upTarget.code}")

        val buf = bufferAheadMs ?: return holdAndReset("buffer_low")
        if (buf < 15000L) return holdAndReset("buffer_low")
        // 有吞吐样本时校验速度并计为一次健康采样；无样本时只推进时长
        if (throughputBps != null) {
            // Example: if the estimate for the next rank is 4,000,000 bps, any sample under
            // 6,000,000 resets the streak.
            if (throughputBps < AutoQualityBitrate.estimateBps(upTarget.rank) * 1.5) {
                return holdAndReset("slow_for_up")
            }
            upStreakValidSamples += 1
        }

        // 连续上行计数推进。首次进入记起点
        if (upStreakStartedAtMs == null) upStreakStartedAtMs = now
        // Example: a streak that starts at 100,000 with 3 valid samples can step up at 120,000 at
        // the earliest.
        val elapsed = now - upStreakStartedAtMs!!
        if (elapsed < 20000L) return hold("up_streak")
        if (upStreakValidSamples < 3) return hold("up_streak")

        // 降档冷却期内不升
        val lastDown = lastDownAtMs
        // This hold keeps the streak, unlike holdAndReset, so the upgrade can fire on the first
        // tick after the cooldown ends.
        if (lastDown != null && now - lastDown < 60000L) return hold("no_up_after_down")

        return AutoQualityDecision.StepUp(
            target = upTarget.code,
            reason = AutoQualityReason.FastNetwork,
        )
    }

    private fun evaluateManual(now: Long, cur: AutoQualityLevel): AutoQualityDecision {
        if (noMoreDownThisEpisode) return AutoQualityDecision.Hold

        // 清理窗口外旧事件
        while (stalls.isNotEmpty() && now - stalls.first().first > 120000L) {
            stalls.removeFirst()
        }
        // An ongoing stall counts as one event and adds its elapsed time, so Manual mode can react
        // before the stall ends.
        val outageCnt = stalls.size + if (stallStartedAtMs != null) 1 else 0
        val outageLong = stalls.fold(0L) { acc, (_, d) -> acc + d } + (stallStartedAtMs?.let { now - it } ?: 0L)
        // Example: stalls of 4,000 and 3,500 ms plus an ongoing 2,600 ms stall give 3 events and
        // 10,100 ms; the count takes precedence, so the reason is FrequentStalls.
        val trigger = outageCnt >= 3 || outageLong >= 10000L
        if (!trigger) return AutoQualityDecision.Hold

        val target = lowerSwitchable(cur) ?: return AutoQualityDecision.Hold
        return AutoQualityDecision.StepDown(
            target = target.code,
            reason = if (outageCnt >= 3) AutoQualityReason.FrequentStalls else AutoQualityReason.LongStalls,
            notifyUser = true,
        )
    }

    /**
     * Does not set pending; onSnapshot stores the returned decision and the switch time.
     */
    private fun onOutage(now: Long, cur: AutoQualityLevel): AutoQualityDecision.StepDown? {
        val lastDown = lastDownAtMs
        if (lastDown != null && now - lastDown <= 60000L) {
            lastWhy = "outage_after_down"
            return null
        }
        // 已熔断，或 Manual 模式已锁住降档时，不再自降。
        val target = if (isLocked() || (mode == AutoQualityMode.Manual && noMoreDownThisEpisode)) null
        else lowerSwitchable(cur)
        if (target == null) {
            lastWhy = "outage_no_target"
            return null
        }
        pendingLongStall = false
        resetUpStreak()
        return AutoQualityDecision.StepDown(
            target = target.code,
            reason = AutoQualityReason.Outage,
            notifyUser = mode == AutoQualityMode.Manual,
        )
    }

    /**
     * The applied code is accepted even when it differs from the pending target; episodeSwitches
     * rises only if a decision was pending.
     */
    fun onSwitchApplied(code: String, nowMs: Long) {
        val appliedDecision = pending
        clearPending()
        val prev = currentLevel()
        currentCode = code
        val now = currentLevel()
        if (appliedDecision != null) episodeSwitches += 1
        // 切换已应用：连续上行计数从零开始，从新档位重新观察健康时长与样本数。
        resetUpStreak()
        // A rank drop also counts as a downgrade, so a receipt that arrives after the timeout has
        // cleared pending still starts the cooldown.
        if (appliedDecision is AutoQualityDecision.StepDown || (prev != null && now != null && now.rank < prev.rank)) {
            lastDownAtMs = nowMs
            if (mode == AutoQualityMode.Manual) manualDowngradedThisEpisode = true
            // 降档后清 stalls 与 outage 窗口，从新档位重新累计。
            stalls.clear()
            outage.clearWindow()
            pendingLongStall = false
        }
    }

    /**
     * Also runs on the 15 s timeout; currentCode stays on the old level and episodeSwitches is
     * unchanged.
     */
    fun onSwitchFailed() {
        clearPending()
        resetUpStreak()
    }

    /**
     * Resets the outage judge fully, whereas an applied downgrade only clears its window.
     */
    fun clearStalls(nowMs: Long) {
        stalls.clear()
        outage.clear()
        pendingLongStall = false
        // stallStartedAtMs 不清：buffering 仍在进行，后续 onBufferingEnd 仍可累积
        // 只把起点推到 now（避免把清空前的耗时计入）
        if (stallStartedAtMs != null) stallStartedAtMs = nowMs
    }

    /**
     * Reads state without changing it; streak shows the milliseconds since the streak began and
     * the valid sample count.
     */
    fun debugLine(nowMs: Long): String {
        return "cur=${currentCode ?: "-"} mode=${mode.name.lowercase()} " +
            "cap=$capRank " +
            "levels=${levels.joinToString(",") { "${it.code}:${it.rank}:${if (it.switchable) "y" else "n"}" }} " +
            "smooth_bps=${smoothedThroughputBps ?: "-"} streak=${upStreakStartedAtMs?.let { nowMs - it } ?: "-"}/$upStreakValidSamples " +
            "stalling=${stallStartedAtMs != null} " +
            "outage=${outage.stallCount} " +
            "switches=$episodeSwitches pending=${if (pending != null) "y" else "n"} why=$lastWhy"
    }

    private fun currentLevel(): AutoQualityLevel? {
        val c = currentCode ?: return null
        return levels.firstOrNull { it.code.equals(c, ignoreCase = true) }
    }

    /**
     * Returns the highest switchable rank below the current one, skipping non-switchable levels in
     * between; returns null when there is none.
     */
    private fun lowerSwitchable(cur: AutoQualityLevel): AutoQualityLevel? {
        return levels
            .filter { it.rank < cur.rank && it.switchable }
            .maxByOrNull { it.rank }
    }

    private fun hold(why: String): AutoQualityDecision {
        lastWhy = why
        return AutoQualityDecision.Hold
    }

    /**
     * Used for holds that end the up streak, so the 20 s and 3-sample requirements start over.
     */
    private fun holdAndReset(why: String): AutoQualityDecision {
        resetUpStreak()
        return hold(why)
    }

    private fun resetUpStreak() {
        upStreakStartedAtMs = null
        upStreakValidSamples = 0
    }

    private fun clearPending() {
        pending = null
        pendingSinceMs = null
    }

    /**
     * Only switches answered through onSwitchApplied while pending count, so manual and external
     * switches never bring this closer to locking.
     */
    fun isLocked(): Boolean = episodeSwitches >= 4

    companion object
}
