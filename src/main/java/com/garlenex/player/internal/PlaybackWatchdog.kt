/*
 * Watches a play-state flow and, when PREPARING or BUFFERING lasts past a computed timeout, asks
 * the fallback manager to switch engines, then reports an unrecoverable timeout if playback is
 * still stuck. start collects the state combined with a user-seek counter through collectLatest,
 * so each state change or seek cancels the running wait and starts a new one. The wait loop counts
 * time in slices of at most 500 ms and restarts its count while the output surface is missing or
 * when the network comes back. stallSinceMs and progressAtStart are shared between the watch and
 * the timeout path: the first caps waits after seeks, the second is the baseline for the
 * read-progress diagnostic.
 */
package com.garlenex.player.internal

import android.util.Log
import com.garlenex.player.PlayState
import com.garlenex.player.engine.EngineFallbackManager
import com.garlenex.player.engine.PlayEngine
import com.garlenex.player.monitor.PlaybackTracer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

/**
 * 播放状态看门狗
 * 监控 PlayState 的变化，如果在 PREPARING / BUFFERING 状态停留超过 [timeoutMs]，
 * 则判定卡死并触发引擎级 fallback；fallback 不可用或无效时通过 [onUnrecoverableTimeout] 上报。
 *
 * - 开始/重新计时：[start]；
 * - 停止计时：[stop]，释放协程作用域：[release]；
 * - 用户 seek：[onUserSeek] 递增计数，看门狗据此在当前卡顿内重新计时
 *   （卡顿总时长受 [userSeekStallCapMs] 限制，见 [waitAfterUserSeek]）。
 * */
class PlaybackWatchdog(
    private val stateFlow: StateFlow<PlayState>,
    private val fallbackManager: EngineFallbackManager,
    private val tracer: PlaybackTracer,
    /** PREPARING / BUFFERING 的默认超时。 */
    private val timeoutMs: Long = 12_000L,
    /** fallback 切换后等待恢复的时间。 */
    private val recoveryTimeoutMs: Long = timeoutMs,
    /** 强制无备胎时 PREPARING 的超时下限（见 [timeoutFor]）。 */
    private val noFallbackPreparingTimeoutMs: Long? = null,
    /** 引擎等待网络时 BUFFERING 使用的超时；仅在大于常规超时时生效。 */
    private val offlineBufferingTimeoutMs: Long? = null,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    /** 用户 seek 后卡顿总时长的上限 */
    private val userSeekStallCapMs: Long = 30_000L,
) {
    // Main.immediate runs the watch and its callbacks on the main thread; SupervisorJob keeps one
    // failed child from cancelling the scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // At most one watch runs, because start cancels the previous job before launching a new one.
    private var watchdogJob: Job? = null

    /** 用户 seek 计数：仅递增，看门狗的 combine 据此重新计时。 */
    private val userSeeks = MutableStateFlow(0)

    /** Tracks active stall timing to cap user-seek waits. */
    private var stallSinceMs: Long = -1L

    /** 无法恢复的超时回调（参数为卡住的状态）。 */
    var onUnrecoverableTimeout: (PlayState) -> Unit = {}

    // Cancelling the job also interrupts any timeout handling in progress, since onTimeoutDetected
    // runs inside it.
    private fun cancelWatch() {
        watchdogJob?.cancel()
        watchdogJob = null
    }

    /**
     * 以 500ms 为一片等待 [ms]。输出 Surface 缺失时（直到 Surface 等待上限）重新计时；
     * BUFFERING 中引擎等待网络时改用离线超时。
     * Surface 等待上限到达后，若已发生过 fallback 则重新计时，否则结束等待。
     */
    private suspend fun delayWhileSurfacePresent(
        ms: Long,
        state: PlayState,
    ) {
        // Non-null only for BUFFERING and only when larger than ms; with ms 12000, an offline
        // value of 60000 is used, while 5000 becomes null and network waits are never treated
        // specially.
        val offlineTimeout =
            offlineBufferingTimeoutMs
                ?.takeIf { state == PlayState.BUFFERING && it > ms }
        // offline is the network-wait status seen on the previous pass; armed is the time counted
        // so far toward the budget.
        var offline = false
        var armed = 0L
        var loggedHold = false
        while (true) {
            // Polled on every pass, so entering or leaving a network wait is noticed within one
            // slice.
            val nowOffline = offlineTimeout != null && fallbackManager.isCurrentEngineWaitingForNetwork()
            if (nowOffline != offline) {
                if (nowOffline) {
                    tracer.log("watchdog_hold_offline", "state=${state.name} timeoutMs=$offlineTimeout")
                } else {
                    tracer.log("watchdog_rearmed_online", "state=${state.name}")
                    // Coming back online restarts the count against the normal budget with a fresh
                    // progress baseline; going offline keeps armed, so 8000 ms already counted
                    // leaves 52000 ms of a 60000 ms budget.
                    progressAtStart = fallbackManager.currentEngineReadProgress()
                    armed = 0L
                }
                offline = nowOffline
            }
            // offline can only be true when offlineTimeout is non-null.
            val budget = if (offline) offlineTimeout!! else ms
            // Returning normally means the budget expired; callers treat that as a timeout.
            if (armed >= budget) return
            // With a budget of 12000 and 11800 armed, the last slice is 200 ms.
            val slice = minOf(500L, budget - armed)
            delay(slice)
            val surfaceMissing = fallbackManager.isOutputSurfaceMissing()
            // While the surface is missing and its wait cap is not reached, the count keeps
            // resetting, so the wait cannot expire.
            if (surfaceMissing && !fallbackManager.isSurfaceWaitCapReached) {
                if (!loggedHold) {
                    tracer.log("watchdog_hold_no_surface", "state=${state.name}")
                    loggedHold = true
                }
                progressAtStart = fallbackManager.currentEngineReadProgress()
                armed = 0L
                continue
            }
            // loggedHold is true here only if an earlier hold happened; once the surface cap is
            // hit, the wait ends at once if no fallback has happened yet, otherwise counting
            // starts over.
            if (loggedHold && surfaceMissing) {
                tracer.log("watchdog_wait_surface_cap_reached", "state=${state.name}")
                if (!fallbackManager.hasFallenBack()) return
                progressAtStart = fallbackManager.currentEngineReadProgress()
                armed = 0L
                loggedHold = false
                continue
            }
            if (loggedHold) {
                tracer.log("watchdog_rearmed_surface", "state=${state.name}")
                loggedHold = false
            }
            // A slice counts only when the surface is present, or when it was already missing at
            // the cap with no hold logged.
            armed += slice
        }
    }

    // Runs after a wait expires: it waits out any first-frame hold, logs diagnostics, then either
    // reports at once, defers, or tries a fallback and checks again.
    private suspend fun onTimeoutDetected(state: PlayState) {
        val reason = when (state) {
            PlayState.PREPARING -> EngineFallbackManager.FallbackReason.FIRST_FRAME_TIMEOUT
            else -> EngineFallbackManager.FallbackReason.BUFFERING_TIMEOUT
        }
        // 引擎要求为首帧进度继续等待时，先等完 hold 再判死
        while (true) {
            // Repeats until the engine stops asking for a hold; each hold wait follows the same
            // surface and network rules.
            val holdMs = fallbackManager.holdFirstFrameTimeoutForProgress()
            if (holdMs <= 0L) break
            tracer.log("watchdog_defer_first_frame_progress", "stuck_state=${state.name} holdMs=$holdMs")
            delayWhileSurfacePresent(holdMs, state)
        }
        Log.e("PlaybackWatchdog", "Watchdog detected hang in state: ${state.name}")
        tracer.log("watchdog_timeout", "stuck_state=${state.name}")
        // Compares the progress snapshot from when the wait was last armed with progress now.
        val diag =
            formatTimeoutDiag(
                progressAtStart,
                fallbackManager.currentEngineReadProgress(),
                nowMs(),
            )
        Log.w("PlaybackWatchdog", "watchdog_timeout_diag stuck_state=${state.name} $diag")
        tracer.log("watchdog_timeout_diag", "stuck_state=${state.name} $diag")
        // Cleared first, so the value describes only this timeout.
        timeoutNoFallbackReason = null
        // BUFFERING 时源自身就在失败 → 切引擎没用，直接上报不可恢复
        val sourceFailingNet =
            state == PlayState.BUFFERING &&
                fallbackManager.isCurrentEngineSourceFailingForNetwork()
        // Only BUFFERING can skip the fallback; a PREPARING timeout always goes on to the deferral
        // and fallback checks.
        if (state == PlayState.BUFFERING && (fallbackManager.isCurrentEngineSourceFailing() || sourceFailingNet)) {
            // When both checks are true, the label is "network".
            val kind = if (sourceFailingNet) "network" else "source_failing"
            Log.w("PlaybackWatchdog", "watchdog: source keeps failing ($kind), no engine fallback")
            tracer.log("watchdog_skip_fallback", kind)
            timeoutNoFallbackReason = kind
            onUnrecoverableTimeout(state)
            return
        }
        // Returns without reporting; the watch then stays idle until the state or the seek count
        // changes.
        if (fallbackManager.shouldDeferWatchdogFallback()) {
            Log.i("PlaybackWatchdog", "watchdog: fallback deferred to first-frame veto, stuck_state=${state.name}")
            tracer.log("watchdog_fallback_deferred", "stuck_state=${state.name}")
            return
        }
        // If no switch happens, the recovery wait is skipped and the state is checked immediately.
        val switched = fallbackManager.triggerFallback(reason)
        if (switched) {
            // 切换后给新引擎 recoveryTimeoutMs 的恢复时间
            delayWhileSurfacePresent(recoveryTimeoutMs, state)
        }
        // 没切成或恢复时间过后仍卡住 → 上报不可恢复
        val cur = stateFlow.value
        // Reads the live state rather than the stuck one; any other state means recovery worked
        // and nothing is reported.
        if (cur == PlayState.PREPARING || cur == PlayState.BUFFERING) {
            onUnrecoverableTimeout(cur)
        }
    }

    // Pure helpers that take all inputs as arguments, so they can be checked without a scope or
    // engine.
    companion object {
        /** 看门狗触发时的进度快照：窗口内（现在 − 起算）读包/字节数 + 上包距今。 */
        internal fun formatTimeoutDiag(
            startProgress: PlayEngine.ReadProgress?,
            currentProgress: PlayEngine.ReadProgress?,
            nowMs: Long,
        ): String =
            run {
                // engine id 变化或计数回退 = 相减无意义，打问号
                val sameEngine =
                    startProgress != null && currentProgress != null &&
                        startProgress.engineId == currentProgress.engineId &&
                        currentProgress.packets >= startProgress.packets &&
                        currentProgress.bytes >= startProgress.bytes
                // Start 100 packets and current 160 on the same engine gives 60; a changed engine
                // or a lower count gives "?".
                val deltaPackets = if (sameEngine) "${currentProgress.packets - startProgress.packets}" else "?"
                val deltaBytes = if (sameEngine) "${currentProgress.bytes - startProgress.bytes}" else "?"
                val sinceLast =
                    when {
                        currentProgress == null -> "?"
                        // A negative timestamp means no packet has been read yet.
                        currentProgress.lastPacketAtMs < 0 -> "never"
                        else -> "${nowMs - currentProgress.lastPacketAtMs}"
                    }
                "readPktsDuring=$deltaPackets readBytesDuring=$deltaBytes lastPktAgoMs=$sinceLast"
            }

        /**
         * 计算给定 state 应使用的看门狗超时时间。
         *
         * 规则：
         * - 非 PREPARING 状态：直接返回 [defaultTimeoutMs]。
         * - PREPARING + 强制无备胎 + 有 [noFallbackPreparingTimeoutMs]：取两者较大值。
         * - 其他情况：取 [defaultTimeoutMs]。
         */
        internal fun timeoutFor(
            state: PlayState,
            isForcedWithoutFallback: Boolean,
            defaultTimeoutMs: Long,
            noFallbackPreparingTimeoutMs: Long?,
        ): Long =
            when {
                // With a default of 12000 and a forced no-fallback value of 20000 the result is
                // 20000; a value of 5000 still gives 12000, so it never shortens the timeout.
                state != PlayState.PREPARING -> defaultTimeoutMs
                isForcedWithoutFallback && noFallbackPreparingTimeoutMs != null ->
                    maxOf(defaultTimeoutMs, noFallbackPreparingTimeoutMs)
                else -> defaultTimeoutMs
            }

        /**
         * 用户 seek 后计算实际等待时间。
         *
         * 等待时间 = [userSeekStallCapMs] − 已卡时间，不低于 0，不超过 [timeoutMs]。
         */
        internal fun waitAfterUserSeek(
            timeoutMs: Long,
            stalledMs: Long,
            userSeekStallCapMs: Long,
        ): Long = minOf(timeoutMs, (userSeekStallCapMs - stalledMs).coerceAtLeast(0L))
    }

    fun start() {
        cancelWatch()
        // Captured at launch, so seeks made before start are not treated as restarts.
        var handledSeeks = userSeeks.value
        watchdogJob =
            scope.launch {
                // Emits when either input changes; collectLatest cancels the previous block,
                // including its delay and timeout handling.
                combine(stateFlow, userSeeks) { s, m -> s to m }
                    .collectLatest { (state, seekCount) ->
                        val userSeekRestart = seekCount != handledSeeks
                        handledSeeks = seekCount
                        // 只在 PREPARING / BUFFERING 时计时；其他状态清除卡顿起点
                        if (state != PlayState.PREPARING && state != PlayState.BUFFERING) {
                            // Leaving the stall states clears the origin so the next stall starts
                            // fresh.
                            stallSinceMs = -1L
                            return@collectLatest
                        }
                        // Baseline for the diagnostic deltas, retaken on every arm and rearm.
                        progressAtStart = fallbackManager.currentEngineReadProgress()
                        // 进入卡顿时记下起点，seek 重新计时时用于限制卡顿总时长
                        val now = nowMs()
                        // Only a seek during an ongoing stall is capped; the first emission of a
                        // stall always uses the full timeout.
                        val newStall = stallSinceMs < 0L
                        if (newStall) stallSinceMs = now
                        val baseTimeout =
                            timeoutFor(
                                state = state,
                                isForcedWithoutFallback = fallbackManager.isForcedWithoutFallback,
                                defaultTimeoutMs = timeoutMs,
                                noFallbackPreparingTimeoutMs = noFallbackPreparingTimeoutMs,
                            )
                        val timeout =
                            if (userSeekRestart && !newStall) {
                                val stallAfterRestartMs = now - stallSinceMs
                                // With a cap of 30000, 25000 ms already stalled and a base of
                                // 12000, the wait is 5000; at 35000 stalled it is 0.
                                waitAfterUserSeek(
                                    timeoutMs = baseTimeout,
                                    stalledMs = stallAfterRestartMs,
                                    userSeekStallCapMs = userSeekStallCapMs,
                                ).also { capped ->
                                    tracer.log(
                                        "watchdog_restart_user_seek",
                                        "state=${state.name} stalledMs=$stallAfterRestartMs timeoutMs=$capped",
                                    )
                                }
                            } else {
                                baseTimeout
                            }
                        // A zero wait means the cap is used up, so the timeout is handled at once.
                        if (timeout <= 0L) {
                            // Moves the stall origin to the timeout moment, so a seek made later
                            // gets a fresh cap window measured from here.
                            stallSinceMs = nowMs()
                            onTimeoutDetected(state)
                            return@collectLatest
                        }
                        // 超时与 timeoutMs 不同时才附上 timeoutMs
                        tracer.log(
                            "watchdog_start",
                            "state=${state.name}" + if (timeout != timeoutMs) " timeoutMs=$timeout" else "",
                        )
                        // Returns when the budget runs out or the surface cap ends the wait early.
                        delayWhileSurfacePresent(timeout, state)
                        stallSinceMs = nowMs()
                        onTimeoutDetected(state)
                    }
            }
    }

    /**
     * 用户一次 seek：仅递增计数，看门狗的 combine 随即重新计时。
     * 在同一次卡顿内重新计时时，等待受 [userSeekStallCapMs] 限制。
     * */
    fun onUserSeek() {
        // Each call changes the value, so the combine emits even when the play state stays the
        // same.
        userSeeks.value += 1
    }

    fun stop() {
        cancelWatch()
        // Clearing the origin makes the next start treat any stall as new.
        stallSinceMs = -1L
    }

    /** Stop watching and release the watchdog-owned coroutine scope. */
    fun release() {
        stop()
        // The scope is cancelled after stop, so no watch or timeout handling keeps running.
        scope.cancel()
    }

    // Written when a wait is armed or rearmed and read only by the timeout diagnostic.
    private var progressAtStart: PlayEngine.ReadProgress? = null

    /** 最后一次看门狗超时但未触发 fallback 的原因 (e.g. "network"/"source_failing")。 */
    var timeoutNoFallbackReason: String? = null
        // Set only by onTimeoutDetected: cleared on each timeout and filled when a BUFFERING
        // timeout skips the fallback.
        private set
}
