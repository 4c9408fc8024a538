/*
 * Freezes the last frame of the old video surface during a source switch and keeps it on screen
 * until the new surface really shows fresh video. Everything runs on one main-looper Handler:
 * `beginSwitch` captures a bitmap, publishes it as `cover`, and holds back the caller's `proceed`
 * until the UI reports the cover drawn (plus two frames) or a short fallback fires. `onHostReady`
 * starts `pollNewHost`, which probes the new surface and asks `resumeGate` whether to drop the
 * cover now or keep waiting for a resume position. `generation` and `proceedGen` counters let late
 * asynchronous callbacks recognise they are stale. Pause freezes both the cover timeout and the
 * resume wait window.
 */
package com.yy.myuko.feature.videoplayer.ui

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import com.yy.myuko.feature.videoplayer.data.ResumeArrivalTracker

/**
 * 切源「定格封面」：切换开始前抓取旧帧盖住画面，新链路画面就绪（续播时还需到达续播位置）后再撤掉。
 *
 * 用法：
 * - [beginSwitch] 取旧帧冻上，再放行切换；
 * - 新 surface 就绪后 [onHostReady]，轮询画面就绪后撤封面；
 * - [release] 撤封面并清理定时器。
 */
class SwitchLastFrameCover(
    private val capture: FaceFrameCapture = PixelCopyFaceFrameCapture.full,
    private val probe: FaceFrameProbe = PixelCopyFaceFrameProbe,
    private val faceOf: (ViewGroup) -> SurfaceView? = { host ->
        val v = FaceProbe.findSurfaceView(host)
        // 非 SurfaceView 时返回 null
        (v as? SurfaceView)?.takeIf { it.metrics().sized }
    },
    /** switch_cover_* 打点 */
    private val diag: (why: String, extra: String) -> Unit = { _, _ -> },
    /** 当前是否暂停中 */
    private val isPaused: () -> Boolean = { false },
    private val captureTimeoutMs: Long = 300L,
    private val coverTimeoutMs: Long = 1500L,
    private val pollMs: Long = 100L,
    /** 当前播放位置（ms） */
    private val positionMs: () -> Long = { -1L },
    /** 下一帧后执行；默认直接执行 */
    private val afterFrame: (Runnable) -> Unit = { it.run() },
    /** 封面撤掉或暂停挂起时通知 UI 侧释放该封面 */
    private val onSlotRelease: (SwitchCover) -> Unit = {},
    /** 封面画出前放行切换的最长等待 ms */
    private val coverDrawWaitMs: Long = 100L,
    /** 【验证】onCoverDrawn 后再延迟该 ms 才视为画完；0=关 */
    private val debugDrawDelayMs: Long = 0L,
    /** 【验证】封面画完后再驻留该 ms 才放行切换；0=关 */
    private val debugHoldMs: Long = 0L,
    /** 续播等待窗基础时长 ms */
    private val resumeWaitMs: Long = 1500L,
    /** 续播等待窗从起点算起的上限 ms */
    private val resumeWaitMaxMs: Long = 6000L,
    private val nowMs: () -> Long = SystemClock::uptimeMillis,
    private val onCoverShowingChanged: (Boolean) -> Unit = {},
) {
    // Every timer is posted here; `removeCallbacks` only cancels because the runnable fields
    // further down are single reused instances.
    private val handler = Handler(Looper.getMainLooper())
    // 封面放在 Compose state 中，变更时触发重组
    private val coverStateHolder = mutableStateOf<SwitchCover?>(null)
    private var coverState: SwitchCover?
        get() = coverStateHolder.value
        set(v) {
            coverStateHolder.value = v
        }

    // `onCoverShowingChanged` fires only on null/non-null transitions, so replacing one cover with
    // another sends no notification.
    var cover: SwitchCover?
        get() = coverState
        private set(value) {
            val wasShowing = coverState != null
            coverState = value
            if (wasShowing != (value != null)) onCoverShowingChanged(value != null)
        }

    // Playback position when the cover appeared; -1 disables the "position has not moved" check in
    // `pollNewHost`.
    private var coverStartPos: Long = -1L
    // Bumped by `dismiss` and by the paused branch of `beginSwitch`; captured by capture, probe
    // and after-frame callbacks, which do nothing if it changed meanwhile.
    private var generation = 0
    // 等待封面画出期间挂起的 proceed
    private var pendingCover: SwitchCover? = null
    private var pendingProceed: (() -> Unit)? = null
    private var proceedGen = 0  // 每次放行递增，使过期的放行回调失效
    // Cover whose debug draw delay is already scheduled; prevents a second schedule, and clearing
    // it cancels the delayed `markCoverDrawn`.
    private var delayingDraw: SwitchCover? = null
    // Surface host being polled; null makes `pollNewHost` stop without rescheduling.
    private var newHost: ViewGroup? = null
    // Set when the cover timeout hits during pause, so the first unpaused tick grants one more
    // full `coverTimeoutMs` instead of dismissing.
    private var heldForPause = false
    /** 续播等待窗冻结的起点；-1 = 未冻结 */
    private var resumeWaitPausedAt = -1L
    private var resumeWaitStarted = false
    private var resumeWaitDeadline = 0L

    private val resumeWaitTimeout = Runnable { onResumeWaitTimeout() }
    private val coverTimeout = Runnable { onCoverTimeout() }
    private val poll = Runnable { pollNewHost() }
    private val proceedFallback = Runnable { flushProceed("draw_timeout") }
    private val holdProceed = Runnable { proceedAfterTwoFrames() }

    // The pending switch is flushed first so a caller waiting on this cover is never stranded;
    // timers and resume-wait state are reset even when no cover is showing, but release and
    // logging happen only if one was.
    private fun dismiss(why: String?) {  // why=null 时不打点
        flushProceed("superseded")
        generation++
        heldForPause = false
        handler.removeCallbacks(coverTimeout)
        handler.removeCallbacks(poll)
        newHost = null
        handler.removeCallbacks(resumeWaitTimeout)
        resumeTarget = null
        resumeWaitStarted = false
        resumeWaitPausedAt = -1L
        resumeTracker = null
        val old = cover ?: return
        cover = null
        onSlotRelease(old)
        if (why != null) diag("switch_cover_off", "why=$why")
    }

    /** 执行挂起的 proceed（只执行一次）。 */
    private fun flushProceed(why: String) {
        // Pending state is cleared before `p` runs, so anything `p` triggers sees nothing left to
        // flush; bumping `proceedGen` voids any queued two-frame chain.
        val p = pendingProceed ?: return
        pendingProceed = null
        proceedGen++
        pendingCover = null
        delayingDraw = null
        handler.removeCallbacks(proceedFallback)
        handler.removeCallbacks(holdProceed)
        diag("switch_cover_proceed", "why=$why")
        p()
    }

    /**
     * 续播等待期间遇暂停则冻结等待窗，恢复后把截止时间顺延暂停时长。
     * 返回 true 表示暂停中。
     */
    private fun freezeResumeWaitIfPaused(): Boolean {
        // While paused it re-checks every `pollMs` through `resumeWaitTimeout`; on resume both
        // deadline and start shift by the pause length. Example: deadline 2000, paused at 1200,
        // resumed at 1700 gives p=500, deadline 2500, left 800.
        if (!resumeWaitStarted) return false
        val now = nowMs()
        if (isPaused()) {
            if (resumeWaitPausedAt < 0) {
                resumeWaitPausedAt = now
                diag("switch_cover_wait_freeze", "left=${(resumeWaitDeadline - now).coerceAtLeast(0L)}")
            }
            handler.removeCallbacks(resumeWaitTimeout)
            handler.postDelayed(resumeWaitTimeout, pollMs)
            return true
        }
        if (resumeWaitPausedAt >= 0) {
            val p = (now - resumeWaitPausedAt).coerceAtLeast(0L)
            resumeWaitPausedAt = -1L
            resumeWaitDeadline += p
            // Shifting the start too keeps the `resumeWaitMaxMs` cap from counting paused time.
            resumeWaitStartAt += p
            val left = (resumeWaitDeadline - now).coerceAtLeast(0L)
            handler.removeCallbacks(resumeWaitTimeout)
            handler.postDelayed(resumeWaitTimeout, left)
            diag("switch_cover_wait_thaw", "left=$left")
        }
        return false
    }

    // Only the cover still awaited by the pending switch counts; with a debug hold the draw
    // fallback is cancelled and the hold timer releases the switch instead.
    private fun markCoverDrawn(part: SwitchCover) {
        if (pendingProceed != null && pendingCover === part) {
            pendingCover = null
            if (debugHoldMs > 0) {
                handler.removeCallbacks(proceedFallback)
                diag("switch_cover_debug_hold", "ms=$debugHoldMs")
                handler.postDelayed(holdProceed, debugHoldMs)
            } else {
                proceedAfterTwoFrames()
            }
        }
    }

    // While paused the cover stays but the UI slot is released each tick and re-checked every
    // `pollMs`; after unpausing one full timeout runs before `dismiss`.
    private fun onCoverTimeout() {
        if (cover == null) return
        if (isPaused()) {
            cover?.let { onSlotRelease(it) }
            if (!heldForPause) diag("switch_cover_hold", "why=paused")
            heldForPause = true
            handler.postDelayed(coverTimeout, pollMs)
            return
        }
        if (heldForPause) {
            heldForPause = false
            diag("switch_cover_resume", "")
            handler.postDelayed(coverTimeout, coverTimeoutMs)
            return
        }
        dismiss("timeout")
    }

    /** 续播等待窗到期：未到截止时间则重新计时，否则撤封面。 */
    private fun onResumeWaitTimeout() {
        if (cover == null) return
        if (freezeResumeWaitIfPaused()) return
        // `resumeGate` can push the deadline later than this timer was posted for, so an early
        // firing just re-arms for the remainder.
        val left = resumeWaitDeadline - nowMs()
        if (left > 0) {
            handler.removeCallbacks(resumeWaitTimeout)
            handler.postDelayed(resumeWaitTimeout, left)
            return
        }
        dismiss("resume_timeout")
    }

    private fun pollNewHost() {
        val host = newHost ?: return
        val gen = generation
        val sv = faceOf(host)
        // No sized SurfaceView in the new host yet; retry after `pollMs`.
        if (sv == null) { handler.postDelayed(poll, pollMs); return }

        probe.probe(sv) { changed ->
            if (gen != generation || cover == null) return@probe
            freezeResumeWaitIfPaused()
            sampleResume()
            // 播放中且位置仍停在封面起点时视为画面未更新
            val start = coverStartPos
            // `moved` is false only when a start position exists, playback is running and position
            // equals it exactly. Example: start 42000, playing, position 42000, so polling
            // continues even if the probe saw a change.
            val moved = !(start >= 0 && !isPaused() && positionMs() == start)
            if (changed && moved) {
                val reason = resumeGate()
                if (reason == null) {
                    handler.postDelayed(poll, pollMs)
                    return@probe
                }
                // Dismissal waits one frame so the new picture is drawn first, then re-checks that
                // no later switch or dismiss superseded it.
                afterFrame(Runnable {
                    if (gen != generation || cover == null) return@Runnable
                    dismiss(reason)
                })
                return@probe
            }
            handler.postDelayed(poll, pollMs)
        }
    }

    /** 再等两帧后放行切换。 */
    private fun proceedAfterTwoFrames() {
        // If the fallback already flushed, `proceedGen` differs and the two-frame chain does
        // nothing.
        val g = proceedGen
        afterFrame(Runnable { afterFrame(Runnable { if (g == proceedGen) flushProceed("drawn") }) })
    }

    // Invoked on each check, so the target can change between polls; a new value gets a fresh
    // tracker.
    private var resumeTarget: (() -> Long)? = null   // 续播目标位置（ms）；null = 无续播意图
    private var resumeWaitStartAt = 0L
    private var resumeTracker: ResumeArrivalTracker? = null

    /**
     * 画面就绪后判断能否撤封面：返回撤封原因，null 表示继续等待。
     * 续播目标不超过 3000ms 时按首帧放行。
     */
    private fun resumeGate(): String? {
        // Targets of 3000 ms or less, or no target, release on the first fresh frame. When paused,
        // the cover drops immediately only if the resume wait never started.
        val target = resumeTarget?.invoke()?.takeIf { it > 3000L } ?: return "first_frame"
        if (isPaused()) {
            return if (resumeWaitStarted) null else "first_frame"
        }
        val pos = positionMs()
        val now = nowMs()
        val tracker = resumeTrackerFor(target)

        // The wait window opens on the first fresh frame while playing, lasting `resumeWaitMs`
        // from now.
        if (!resumeWaitStarted) {
            resumeWaitStarted = true
            resumeWaitStartAt = now
            resumeWaitDeadline = now + resumeWaitMs
            diag("switch_cover_wait_resume", "pos=$pos target=$target wait=$resumeWaitMs")
            handler.postDelayed(resumeWaitTimeout, resumeWaitMs)
        }

        if (tracker.arrived) {
            diag("switch_cover_resume_reached", "pos=$pos target=$target")
            return "resume_frame"
        }
        // With no catch-up estimate the existing deadline stands.
        val catchUp = tracker.catchUpMs() ?: return null
        // 追赶中：按预计追上时间顺延截止，但不超过等待上限
        val s = minOf(now + catchUp + 500L, resumeWaitStartAt + resumeWaitMaxMs)
        if (s > resumeWaitDeadline) {
            resumeWaitDeadline = s
            handler.removeCallbacks(resumeWaitTimeout)
            handler.postDelayed(resumeWaitTimeout, s - now)
            handler.removeCallbacks(coverTimeout)
            diag(
                "switch_cover_wait_catchup",
                "pos=${tracker.playingPosMs} target=$target wait=${s - resumeWaitStartAt}",
            )
        }
        return null
    }

    // Samples accumulate only while the target is unchanged; a different target discards the old
    // tracker.
    private fun resumeTrackerFor(target: Long): ResumeArrivalTracker =
        resumeTracker?.takeIf { it.targetMs == target }
            ?: ResumeArrivalTracker(target).also { resumeTracker = it }

    private fun sampleResume() {
        val target = resumeTarget?.invoke()?.takeIf { it > 3000L } ?: return
        // Positions are sampled only while playing, on every probe result, before the gate is
        // asked.
        if (!isPaused()) resumeTrackerFor(target).offer(positionMs(), nowMs())
    }

    /** 抓取旧帧盖上，封面画出（或超时）后再执行 [proceed]。 */
    fun beginSwitch(group: ViewGroup?, proceed: () -> Unit) {
        // Switching while paused with a cover already up keeps that cover: polling is reset, the
        // timeout restarted, any earlier pending switch flushed, and this `proceed` runs at once.
        if (cover != null && isPaused()) {
            // 暂停中保留现有封面，直接放行
            generation++
            heldForPause = false
            handler.removeCallbacks(coverTimeout)
            handler.removeCallbacks(poll)
            newHost = null
            coverStartPos = positionMs()
            diag("switch_cover_keep", "why=paused")
            handler.postDelayed(coverTimeout, coverTimeoutMs)
            flushProceed("superseded")
            proceed()
            return
        }
        // Silent reset, then `gen` is captured after the bump so this capture's result can detect
        // a later switch.
        dismiss(null)
        val gen = generation
        val sv = group?.let { faceOf(it) }
        if (group == null || sv == null) {
            diag("switch_cover_skip", "why=no_face")
            proceed()
            return
        }
        // Geometry is taken now, so the cover lands where the old surface was even if it moves
        // before capture returns.
        val rect = intArrayOf(sv.left, sv.top, sv.width, sv.height)
        var done = false
        // Declared ahead so `finish` can cancel the timeout runnable that itself calls `finish`.
        lateinit var captureTimeout: Runnable
        // 抓帧结果与抓帧超时只处理先到的一个
        val finish: (Bitmap?, String?) -> Any? = { bmp, why ->
            if (done) {
                // The loser of the capture/timeout race recycles its bitmap.
                bmp?.recycle()
            } else {
                done = true
                handler.removeCallbacks(captureTimeout)
                // A stale or failed capture still runs `proceed`, so the switch is never blocked.
                if (bmp != null && gen == generation) {
                    cover = SwitchCover(bmp, rect[0], rect[1], rect[2], rect[3])
                    coverStartPos = positionMs()
                    diag("switch_cover_on", "size=${bmp.width}x${bmp.height}")
                    // The draw fallback bounds how long the switch waits for `onCoverDrawn`; the
                    // cover timeout is lengthened by any debug hold.
                    handler.postDelayed(coverTimeout, coverTimeoutMs + debugHoldMs)
                    pendingProceed = proceed
                    pendingCover = cover
                    handler.postDelayed(proceedFallback, coverDrawWaitMs)
                } else {
                    bmp?.recycle()
                    diag("switch_cover_skip", "why=${why ?: "stale"}")
                    proceed()
                }
            }
        }
        captureTimeout = Runnable { finish(null, "capture_timeout") }
        handler.postDelayed(captureTimeout, captureTimeoutMs)
        capture.capture(sv) { bmp -> finish(bmp, if (bmp == null) "capture_fail" else null) }
    }

    fun captureForReturn(
        host: ViewGroup?,
        diagPrefix: String = "pop_cover",
        captureFn: FaceFrameCapture? = null,
        onResult: (SwitchCover) -> Unit,
    ) {
        // Independent of the current cover: it touches no timers or `generation`, and `onResult`
        // is called only on success, with no timeout.
        val sv = host?.let { faceOf(it) }
        if (sv == null) { diag("${diagPrefix}_skip", "why=no_face"); return }
        val l = sv.left; val t = sv.top; val m = sv.width; val n = sv.height
        val fc = captureFn ?: capture
        fc.capture(sv) { bmp ->
            if (bmp == null) {
                diag("${diagPrefix}_skip", "why=capture_fail")
            } else {
                diag("${diagPrefix}_saved", "size=${bmp.width}x${bmp.height}")
                onResult(SwitchCover(bmp, l, t, m, n))
            }
        }
    }

    /** 直接显示一张已有封面，到期或新画面就绪后撤掉。 */
    fun showHeld(
        held: SwitchCover,
        host: ViewGroup? = null,
        timeoutMs: Long = coverTimeoutMs,
        diagPrefix: String = "pop_cover",
        resumeTarget: (() -> Long)? = null,
    ) {
        // Any current cover is replaced without logging; no switch is pending, so `onCoverDrawn`
        // ignores this cover.
        dismiss(null)
        cover = held
        coverStartPos = positionMs()
        this.resumeTarget = resumeTarget
        diag(
            "${diagPrefix}_on",
            "size=${held.bitmap.width}x${held.bitmap.height}" +
                if (timeoutMs != coverTimeoutMs) " timeout=$timeoutMs" else "",
        )
        handler.postDelayed(coverTimeout, timeoutMs)
        if (host != null) onHostReady(host)
    }

    /** 延长当前封面的持有时长；无封面或切换尚未放行时返回 false。 */
    fun extendHeld(timeoutMs: Long, host: ViewGroup?, diagPrefix: String, resumeTarget: (() -> Long)?): Boolean {
        // Refused while a switch is pending so its draw wait is not disturbed; an existing resume
        // target wins over the new one, and polling starts only if not already running.
        if (cover == null || pendingProceed != null) return false
        heldForPause = false
        if (this.resumeTarget == null) this.resumeTarget = resumeTarget
        handler.removeCallbacks(coverTimeout)
        handler.postDelayed(coverTimeout, timeoutMs)
        diag("${diagPrefix}_extend", "timeout=$timeoutMs")
        if (host != null && newHost == null) onHostReady(host)
        return true
    }

    /** 封面已画出的回调。 */
    fun onCoverDrawn(shot: SwitchCover) {
        // Calls for covers other than the awaited one are ignored; the debug delay schedules at
        // most once per cover.
        if (pendingProceed != null && pendingCover === shot) {
            if (debugDrawDelayMs > 0) {
                if (delayingDraw !== shot) {
                    delayingDraw = shot
                    diag("switch_cover_draw_delay", "ms=$debugDrawDelayMs wait=$coverDrawWaitMs")
                    handler.postDelayed({ if (delayingDraw === shot) { delayingDraw = null; markCoverDrawn(shot) } }, debugDrawDelayMs)
                }
                return
            }
            markCoverDrawn(shot)
        }
    }

    fun onHostReady(host: ViewGroup) {
        // Without a cover there is nothing to uncover; otherwise polling restarts from scratch for
        // the new host.
        if (cover == null) return
        newHost = host
        handler.removeCallbacks(poll)
        handler.postDelayed(poll, pollMs)
    }

    /** 撤封面并清理定时器。 */
    fun release() {
        dismiss("release")
    }

    companion object {
        /**
         * 解析 `a[:b]`：两段均须为正整数（ms），b 缺省为 100；任一非法 → null。
         */
        fun parseDebugDrawDelay(raw: String?): Pair<Long, Long>? {
            // Examples: "200" gives (200, 100), "200:50" gives (200, 50), "200:0" and "1:2:3" give
            // null.
            val r = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val parts = r.split(':')
            if (parts.size > 2) return null
            val first = parts[0].trim().toLongOrNull()?.takeIf { it > 0 } ?: return null
            val second = if (parts.size == 2) {
                parts[1].trim().toLongOrNull()?.takeIf { it > 0 } ?: return null
            } else {
                100L
            }
            return first to second
        }

        /** 解析 debug-hold-ms：正整数 → ms（封顶 30s）；null/非法/<=0 → 0（关）。 */
        fun parseDebugHold(raw: String?): Long {
            // Examples: "45000" gives 30000, "-5" or "abc" gives 0.
            val ms = raw?.trim()?.toLongOrNull() ?: return 0L
            return if (ms > 0) ms.coerceAtMost(30_000L) else 0L
        }
    }
}
