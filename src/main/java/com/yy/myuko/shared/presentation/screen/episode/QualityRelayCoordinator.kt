/*
 * Switches a playing episode to another quality by preparing a second player from the pool next to
 * the active one, lining the two up in time, and promoting the second once it is seen advancing.
 * relay first checks the active session, the remaining play window and a 200ms-bounded timeline
 * preflight. It then acquires and loads the standby, waits for its first frame, realigns it
 * against the old player, resumes it and confirms it moves forward, before calling promote. Every
 * wait goes through pollUntil, which reads a Watch holding the tag, both players, the speed
 * captured at the start and the last seen old position. relaySeq numbers each relay, so the
 * delayed cleanup after a promotion does nothing once a newer relay has begun.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.MediampPlayerPool
import com.yy.myuko.feature.videoplayer.player.Playable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.openani.mediamp.MediampPlayer
import kotlin.math.abs
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

/**
 * 播放期切换清晰度的 coordinator：
 * acquireStandby → bind/setStandbyPlayable → 首帧 → realign → resume 确认起播 → promote。
 * 任一环节不健康返回 Failed / Fallback，由 caller 降级软切。
 */
class QualityRelayCoordinator(
    private val pool: MediampPlayerPool,
    private val ports: QualityRelayPorts,
    private val scope: CoroutineScope,
    // 恢复点相对 old 时间轴的提前量（按播放速度折算）
    private val resumeLeadMs: Long = 40L,
    // standby resume 后确认起播的等待上限
    private val startTimeoutMs: Long = 300L,
    // realign 重试的总预算
    private val realignMaxMs: Long = 3_000L,
) {
    /**
     * Returns Switched only when promote yields a generation. Earlier checks return Fallback,
     * while lost standby, realign timeout and overall timeout return Failed. The whole
     * load-and-align sequence is bounded by timeoutMs, which can be extended while the standby
     * keeps transferring data.
     */
    suspend fun relay(playable: Playable, qualityLabel: String, timeoutMs: Long = 8_000L): QualityRelayResult {
        val session = ports.active() ?: return QualityRelayResult.Fallback("no_active_session")
        val (tag, old) = session
        ports.interruption(tag, old)?.let { return QualityRelayResult.Fallback(it) }
        // old 剩余播放窗口不足时不走 relay；剩余距离按播放速度折算为墙钟时间
        val duration = ports.duration(old)
        // A non-positive duration is treated as unknown, so the near-end check is skipped and
        // relay goes ahead.
        if (duration > 0) {
            // Speed is clamped to at least 0.25 before dividing, so a zero speed cannot blow up
            // the window. For example, duration 600000, position 590000 and speed 2.0 give 5000ms
            // of wall-clock time, which is under the 8000ms default, so the result is near_end.
            val remainMs = ((duration - ports.position(old)) / ports.speed().coerceAtLeast(0.25f)).toLong()
            if (remainMs < timeoutMs) {
                QualityRelayLogger.i { "event=quality_relay_skip reason=near_end remainMs=$remainMs" }
                return QualityRelayResult.Fallback("near_end")
            }
        }
        // 预检备用流时间轴；预检本身限时 200ms，超时则照常 relay
        var preflightDone = false
        // withTimeoutOrNull returns null both on timeout and when no mismatch is found, so
        // preflightDone is what separates the two cases.
        val reason = withTimeoutOrNull(200) {
            ports.timelineMismatch(playable).also { preflightDone = true }
        }
        if (!preflightDone) {
            QualityRelayLogger.w { "event=quality_relay_preflight_timeout maxMs=200 (relay as usual)" }
        }
        if (reason != null) {
            QualityRelayLogger.i { "event=quality_relay_skip reason=timeline_mismatch $reason" }
            return QualityRelayResult.Fallback("timeline_mismatch", true)
        }
        // The sequence number is taken here, before the standby is touched. Any later relay bumps
        // relaySeq, which tells this relay's delayed cleanup to stand down.
        val seq = ++relaySeq
        // 池里仍有遗留的 standby 时先卸下并释放，再重新获取
        if (pool.peekStandby(tag) != null) {
            ports.mount(null)
            pool.releaseStandby()
        }
        val standby = pool.acquireStandby(tag)
        QualityRelayLogger.i { "event=quality_relay_start to=$qualityLabel tag=$tag active=${old.hashCode()} standby=${standby.hashCode()}" }
        // promoted selects the finally branch. awaitingFirstFrame decides whether an overall
        // timeout reads as no_first_frame or timeout. transferStarted latches, so progress seen
        // before the first frame keeps counting later.
        var promoted = false
        var awaitingFirstFrame = false
        var transferStarted = false
        // This value is what the finally block logs if the coroutine is cancelled before any
        // outcome is assigned.
        var result: QualityRelayResult = QualityRelayResult.Failed("cancelled")
        // The clamped speed is captured once. pollUntil aborts with speed_changed as soon as the
        // current clamped speed differs from it.
        val speed = ports.speed().coerceAtLeast(0.25f)
        val watch = Watch(tag, old, standby, speed)
        try {
            // 等待首帧期间 standby 仍在传输数据时延长预算，硬上限 12s
            result = awaitWithProgressExtension(
                base = timeoutMs.milliseconds,
                cap = timeoutMs.coerceAtLeast(12_000L).milliseconds,
                probePeriod = 1_000L.milliseconds,
                hasProgress = {
                    if (awaitingFirstFrame) ports.isStandbyTransferProgressing(standby).also {
                        // While the first frame is pending, each probe asks the standby directly.
                        // After that, the latched flag alone decides whether the budget is
                        // extended.
                        if (it) transferStarted = true
                    } else transferStarted
                },
                onExtend = { elapsed ->
                    QualityRelayLogger.i {
                        "event=quality_relay_progress_extend waitedMs=${elapsed.inWholeMilliseconds} " +
                            "awaitingFirstFrame=$awaitingFirstFrame capMs=12000"
                    }
                },
            ) {
                // 先 mount，再装载 standby
                ports.mount(standby)
                ports.bindStandby(standby, playable)
                // If the pool no longer accepts the playable for this tag, the standby counts as
                // lost, and the finally block releases it only if it is still in the pool.
                if (!pool.setStandbyPlayable(tag, playable)) {
                    return@awaitWithProgressExtension QualityRelayResult.Failed("standby_lost")
                }
                // standby 先落到 old 当前位置之后约 2s（按播放速度折算）
                ports.seek(standby, ports.toStandbyTimeline(ports.position(old) + (2_000L * speed).toLong()))
                // The preceding seek aims about 2s ahead of old on old's timeline. For example,
                // old at 60000 with speed 1.5 gives 63000, which is converted to the standby
                // timeline.
                awaitingFirstFrame = true
                // 首帧宽限 1.5s；超时后不再二次 seek，继续等首帧
                val frameRecovery = withTimeoutOrNull(1_500L) { pollUntil(watch) { ports.hasFirstFrame(standby) } ?: QualityRelayStarted }
                if (frameRecovery is QualityRelayResult) return@awaitWithProgressExtension frameRecovery
                if (frameRecovery == null) {
                    QualityRelayLogger.i { "event=quality_relay_first_frame_slow graceMs=1500 (no second seek before first frame)" }
                    // This second wait has no limit of its own. Only the outer progress-extended
                    // budget bounds it.
                    val frameWatch = pollUntil(watch) { ports.hasFirstFrame(standby) }
                    frameWatch?.let { return@awaitWithProgressExtension it }
                }
                awaitingFirstFrame = false
                // 时间轴不可用时无法对齐，降级软切
                if (!ports.ensureStandbyTimeline(standby, playable)) {
                    QualityRelayLogger.i { "event=quality_relay_timeline_unavailable to=$qualityLabel (fallback soft switch)" }
                    return@awaitWithProgressExtension QualityRelayResult.Fallback("timeline_unavailable", true)
                }
                // Realign：按当下 old 位置重新落点，等 old 播到恢复点后 resume standby 并确认起播
                var attempt = 0
                var targetStandbyPosition = 0L
                // Each pass re-reads old, lands the standby, waits for the resume point, resumes
                // and confirms start. Every exit goes through return@realign, and null means
                // realignMaxMs ran out.
                val converged = withTimeoutOrNull(realignMaxMs) realign@{
                    while (true) {
                        attempt++
                        val oldPos = ports.position(old)
                        // The seek check in pollUntil measures jumps from this value. Refreshing
                        // it before each checkSeek poll stops the initial 0, or a stale position
                        // from an earlier pass, from reading as a seek.
                        watch.lastOldPositionMs = oldPos
                        val oldTargetMs = oldPos + (2_000L * speed).toLong()
                        targetStandbyPosition = ports.toStandbyTimeline(oldTargetMs)
                        QualityRelayLogger.i {
                            "event=quality_relay_align attempt=$attempt targetMs=$targetStandbyPosition " +
                                "oldTargetMs=$oldTargetMs speed=$speed firstFrameInGrace=${frameRecovery != null}"
                        }
                        // The landing runs as a separate coroutine so that pollUntil can keep
                        // watching old, speed and the standby meanwhile. If a guard fires, the
                        // landing is cancelled and its result is not awaited.
                        val landing = async { ports.bindLanding(standby, targetStandbyPosition) }
                        val landingWatch = pollUntil(watch, true) { landing.isCompleted }
                        if (landingWatch != null) {
                            landing.cancel()
                            return@realign landingWatch
                        }
                        val landedRaw = landing.await()
                        // 上报落点偏离目标超过 400ms 时不采信，按目标计
                        var landed = landedRaw?.takeIf { abs(it - targetStandbyPosition) <= 400L } ?: targetStandbyPosition
                        if (landedRaw != null && landedRaw != landed) {
                            QualityRelayLogger.w {
                                "event=quality_relay_land_ignored attempt=$attempt targetMs=$targetStandbyPosition " +
                                    "reportedMs=$landedRaw"
                            }
                        }
                        // 恢复点：落点换算回 old 时间轴，减去提前量
                        var effectiveTarget = ports.toOldTimeline(landed) - (resumeLeadMs * speed).toLong()
                        // old 已播过恢复点：本轮落点失效，稍等后重落
                        if (ports.position(old) > effectiveTarget) {
                            // For example, if landed maps back to 63000 on old's timeline at speed
                            // 1.5, the lead is 60ms and the resume point is 62940. If old is
                            // already past that point, this pass is dropped and a new one starts
                            // after 100ms.
                            QualityRelayLogger.w {
                                "event=quality_relay_landed_late attempt=$attempt targetMs=$targetStandbyPosition " +
                                    "landedMs=$landed oldPosMs=${ports.position(old)}"
                            }
                            delay(100)
                            continue
                        }
                        // This loop waits for old to reach the resume point. When there is no
                        // reported landing, it also re-checks where the standby actually sits and
                        // may move the resume point later.
                        while (true) {
                            // 等 old 播到恢复点
                            val oldTargetReached = pollUntil(watch, true) { ports.position(old) >= effectiveTarget }
                            oldTargetReached?.let { return@realign it }
                            // 无上报落点时以 standby 实际位置校验
                            if (landedRaw == null) {
                                // For example, with landed 63000, an actual 63500 is 500ms ahead,
                                // which is within 1200 of the target, so the resume point shifts.
                                // An actual 64300 is 1300 past the target, which gives
                                // land_skipped_ahead.
                                val actualOverPosition = ports.position(standby)
                                if (actualOverPosition - landed > 400L) {
                                    if (actualOverPosition - targetStandbyPosition > 1_200L) {
                                        QualityRelayLogger.w {
                                            "event=quality_relay_land_skipped_ahead attempt=$attempt " +
                                                "targetMs=$targetStandbyPosition actualMs=$actualOverPosition " +
                                                "(fallback soft switch)"
                                        }
                                        return@realign QualityRelayResult.Fallback("land_skipped_ahead", true)
                                    }
                                    // 落点略靠后：让 old 继续播到对应位置
                                    QualityRelayLogger.w {
                                        "event=quality_relay_land_ahead attempt=$attempt " +
                                            "targetMs=$targetStandbyPosition actualMs=$actualOverPosition " +
                                            "(old plays on to aligned point)"
                                    }
                                    // Shifting landed to the real position makes the next
                                    // iteration wait for old to reach the matching later point.
                                    landed = actualOverPosition
                                    effectiveTarget = ports.toOldTimeline(landed) - (resumeLeadMs * speed).toLong()
                                    continue
                                }
                            }
                            break
                        }
                        // Start is confirmed only when the standby moves past both its pre-resume
                        // position and the landing point, so a player still sitting at the landing
                        // point is not counted as started.
                        val startPos = ports.position(standby)
                        ports.resume(standby)
                        val startMark = TimeSource.Monotonic.markNow()
                        QualityRelayLogger.i {
                            "event=quality_relay_resume attempt=$attempt targetMs=$targetStandbyPosition " +
                                "landedMs=$landed oldPosMs=${ports.position(old)} capMs=$startTimeoutMs"
                        }
                        val landedMs = landed
                        val started = withTimeoutOrNull(startTimeoutMs) {
                            pollUntil(watch, true) { ports.position(standby) > maxOf(startPos, landedMs) } ?: QualityRelayStarted
                        }
                        if (started is QualityRelayResult) return@realign started
                        if (started != null) {
                            QualityRelayLogger.i {
                                "event=quality_relay_start_ok attempt=$attempt " +
                                    "waitMs=${startMark.elapsedNow().inWholeMilliseconds} capMs=$startTimeoutMs"
                            }
                            QualityRelayLogger.i {
                                "event=quality_relay_started attempt=$attempt standbyPosMs=${ports.position(standby)} " +
                                    "oldPosMs=${ports.position(old)}"
                            }
                            return@realign QualityRelayStarted
                        }
                        // 未在上限内起播：暂停 standby，重新对齐
                        ports.pause(standby)
                        // The loop falls through to a new attempt at once, re-reading old's
                        // position. Only realignMaxMs bounds these retries.
                        QualityRelayLogger.w {
                            "event=quality_relay_not_started attempt=$attempt targetMs=$targetStandbyPosition " +
                                "capMs=$startTimeoutMs"
                        }
                    }
                }
                if (converged is QualityRelayResult) return@awaitWithProgressExtension converged
                if (converged == null) {
                    QualityRelayLogger.w { "event=quality_relay_realign_timeout attempts=$attempt maxMs=$realignMaxMs (fallback soft switch)" }
                    return@awaitWithProgressExtension QualityRelayResult.Failed("realign_timeout")
                }
                // 切换前最多等 100ms，让 old 追上 standby
                val swapMark = TimeSource.Monotonic.markNow()
                // Old, mapped to the standby timeline, counts as caught up within 40ms of the
                // standby. For example, standby 63100 and old 63070 pass because 63070 is at least
                // 63060. A timeout here is only logged, and the swap still proceeds.
                val caughtUp = withTimeoutOrNull(100) {
                    pollUntil(watch, true) { ports.toStandbyTimeline(ports.position(old)) >= ports.position(standby) - 40 }
                        ?: QualityRelayStarted
                }
                if (caughtUp is QualityRelayResult) return@awaitWithProgressExtension caughtUp
                QualityRelayLogger.i {
                    "event=quality_relay_swap_wait caughtUp=${caughtUp != null} " +
                        "waitedMs=${swapMark.elapsedNow().inWholeMilliseconds} standbyPosMs=${ports.position(standby)} oldPosMs=${ports.position(old)}"
                }
                val fromPos = ports.position(old)
                // A null generation means promotion did not happen, so promoted stays false and
                // the finally block treats the standby as not taken over.
                val swapGeneration = ports.promote(tag, standby)
                if (swapGeneration != null) {
                    promoted = true
                    // Old is paused and mounted after promotion. The delayed cleanup later
                    // releases the pool's standby slot only if that slot holds this old player.
                    ports.pause(old)
                    ports.mount(old)
                    QualityRelayLogger.i {
                        "event=quality_relay_swap oldPaused=true to=$qualityLabel fromPosMs=$fromPos " +
                            "toPosMs=${ports.position(standby)} targetMs=$targetStandbyPosition generation=$swapGeneration"
                    }
                    QualityRelayResult.Switched(swapGeneration)
                } else {
                    QualityRelayResult.Failed("standby_lost")
                }
            } ?: if (awaitingFirstFrame) {
                // 超时时仍在等首帧
                QualityRelayResult.Fallback("no_first_frame", true)
            } else {
                QualityRelayResult.Failed("timeout")
            }
        } finally {
            QualityRelayLogger.i { "event=quality_relay_end to=$qualityLabel result=$result" }
            if (promoted) {
                // 延迟 200ms 再卸下旧播放器；期间已开始新一轮 relay 则不动
                scope.launch {
                    delay(200)
                    // A newer relay has incremented relaySeq, and unmounting or releasing now
                    // could tear down that relay's players.
                    if (relaySeq != seq) return@launch
                    ports.mount(null)
                    if (pool.peekStandby(tag) === old) pool.releaseStandby()
                }
            } else {
                // NonCancellable lets the pause, unmount and release run even when relay ends
                // through cancellation.
                withContext(NonCancellable) {
                    // 池里的 standby 仍是本轮的才暂停并释放
                    if (pool.peekStandby(tag) === standby) {
                        ports.pause(standby)
                        ports.mount(null)
                        pool.releaseStandby()
                    } else {
                        ports.mount(null)
                    }
                }
            }
        }
        return result
    }

    /**
     * This counter is only compared, never used as an index. Each relay that passes the preflight
     * increments it once.
     */
    private var relaySeq: Long = 0L

    // 轮询直到 done() 为真（返回 null）；中断、变速、old 被拖动、standby 丢失/出错或 old 播完时返回对应结果
    private suspend fun pollUntil(watch: Watch, checkSeek: Boolean = false, done: () -> Boolean): QualityRelayResult? {
        // Each 20ms tick checks interruption, speed, optional seek, standby identity, standby
        // error and old's end, in that order, before asking done.
        while (true) {
            ports.interruption(watch.tag, watch.old)?.let { return QualityRelayResult.Fallback(it, true) }
            if (ports.speed().coerceAtLeast(0.25f) != watch.speed) {
                return QualityRelayResult.Fallback("speed_changed", true)
            }
            if (checkSeek) {
                val position = ports.position(watch.old)
                val delta = position - watch.lastOldPositionMs
                // For example, a jump from 50000 to 49600 is -400 and a jump to 51600 is +1600,
                // and both read as seeked. A step of +20 stays within the window.
                if (delta < -300L || delta > 1_500L) {
                    return QualityRelayResult.Fallback("seeked", true)
                }
                watch.lastOldPositionMs = position
            }
            if (pool.peekStandby(watch.tag) !== watch.standby) {
                return QualityRelayResult.Failed("standby_lost")
            }
            if (ports.hasFailed(watch.standby)) {
                return QualityRelayResult.Failed("standby_error")
            }
            val duration = ports.duration(watch.old)
            // && binds tighter than ||, so the duration test applies only when the duration is
            // positive. Ending, or coming within 40ms of the end, leaves the loop with old_ended.
            if (ports.hasEnded(watch.old) || duration > 0 && ports.position(watch.old) >= duration - 40) {
                break
            }
            // done is consulted only after every guard passes, so an abort condition wins even on
            // a tick where done is already true.
            if (done()) return null
            delay(20)
        }
        return QualityRelayResult.Failed("old_ended")
    }

    /**
     * One Watch is shared by all polls of a single relay. Its mutable last position carries over
     * between the realign loop and pollUntil.
     */
    class Watch(val tag: String, val old: MediampPlayer, val standby: MediampPlayer, val speed: Float) {
        // 上次观测到的 old 位置，用于识别拖动
        var lastOldPositionMs: Long = 0L
    }
}
