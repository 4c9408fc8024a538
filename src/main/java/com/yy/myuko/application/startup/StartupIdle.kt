/*
 * Records the earliest cold-start idle moment and derives an idle deadline, with every time in
 * milliseconds since `origin`, the monotonic mark taken when this object is first initialized.
 * noteIdleAt and idleAtOrNull share one atomic slot, and idleDeadlineMs reads activity and
 * home-release state through the function properties below, whose setters are private.
 */
package com.yy.myuko.application.startup

import com.yy.myuko.component.ktor.addressing.rdic.RdicFirstScreenGate
import com.yy.myuko.core.system.device.CurrentDeviceTier
import com.yy.myuko.core.system.device.DeviceTier
import com.yy.myuko.shared.presentation.app.ColdStartHomeStaging
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.koin.core.Koin

/**
 * 冷启动 idle 的进程内来源:记录 idle 时刻([noteIdleAt] / [idleAtOrNull]),并按 activity 是否已起、首页是否已放行
 * 给出 idle 截止时间([idleDeadlineMs])。
 *
 * 各外部依赖(首屏门、设备档、开关、首页放行、activity 状态)以函数形式持有,默认读 [ColdStartHomeStaging] 等真源。
 */
internal object StartupIdle {
    /**
     * Monotonic, so wall-clock changes cannot move any stored or computed time.
     */
    private val origin = TimeSource.Monotonic.markNow()

    private val DEFAULT_GATE: () -> RdicFirstScreenGate = { RdicFirstScreenGate.process }
    private val DEFAULT_TIER: () -> DeviceTier = { CurrentDeviceTier.get() }
    private val DEFAULT_ENABLED: suspend (Koin) -> Boolean = { k -> ColdStartDeferSwitch.isEnabled(k) }

    // 首页放行时刻,换算为相对进程起点的毫秒;尚未放行时为 null
    private val DEFAULT_HOME_RELEASED_AT: () -> Long? = {
        ColdStartHomeStaging.releasedMark.value?.let { (it - origin).inWholeMilliseconds }
    }
    private val DEFAULT_ACTIVITY_UP: () -> Boolean = { ColdStartHomeStaging.activityUp.value }
    private val DEFAULT_AWAIT_ACTIVITY_UP: suspend () -> Unit = {
        ColdStartHomeStaging.activityUp.first { it }
    }
    private val DEFAULT_AWAIT_HOME_RELEASED: suspend () -> Unit = {
        ColdStartHomeStaging.releasedMark.filterNotNull().first()
    }

    @Volatile var gate: () -> RdicFirstScreenGate = DEFAULT_GATE
        private set

    @Volatile var tier: () -> DeviceTier = DEFAULT_TIER
        private set

    /**
     * Uses the same clock and origin as markProcessStart and homeReleasedAtMs, so their values
     * compare directly.
     */
    @Volatile var sinceStartMs: () -> Long = { origin.elapsedNow().inWholeMilliseconds }
        private set

    @Volatile var enabled: suspend (Koin) -> Boolean = DEFAULT_ENABLED
        private set

    @Volatile var homeReleasedAtMs: () -> Long? = DEFAULT_HOME_RELEASED_AT
        private set

    @Volatile var awaitHomeReleased: suspend () -> Unit = DEFAULT_AWAIT_HOME_RELEASED
        private set

    /** activity 是否已在前台(读 [ColdStartHomeStaging.activityUp] 的当前值)。 */
    @Volatile var activityUp: () -> Boolean = DEFAULT_ACTIVITY_UP
        private set

    @Volatile var awaitActivityUp: suspend () -> Unit = DEFAULT_AWAIT_ACTIVITY_UP
        private set

    /**
     * Long.MIN_VALUE means no idle moment has been recorded yet, so that value itself can never be
     * stored as a real time.
     */
    private val idleAtMs = AtomicLong(Long.MIN_VALUE)

    fun markProcessStart(): Long = origin.elapsedNow().inWholeMilliseconds

    /** 只保留最早的 idle 时刻,返回最终生效的值。 */
    fun noteIdleAt(atMs: Long): Long {
        var cur = idleAtMs.get()
        while (true) {
            // Keeps the earlier value: with 800 stored, noting 1200 returns 800, while noting 500
            // replaces it with 500.
            if (cur != Long.MIN_VALUE && cur <= atMs) return cur
            if (idleAtMs.compareAndSet(cur, atMs)) return atMs
            // The compare-and-set failed because another thread wrote first, so reload and test
            // the new value again.
            cur = idleAtMs.get()
        }
    }

    fun idleAtOrNull(): Long? = idleAtMs.get().takeIf { it != Long.MIN_VALUE }

    /**
     * activity 未起时直接用 [base];否则封顶至少 12000ms,首页已放行时取"放行后 2500ms(不早于 [base])"与封顶中较小者。
     */
    fun idleDeadlineMs(base: Long = 6_000L): Long {
        // Example with base 6000: a release at 3000 gives post max(5500, 6000) = 6000 and result
        // 6000; a release at 11000 gives post 13500, capped to 12000; no release yet gives 12000.
        if (!activityUp()) return base
        val cap = base.coerceAtLeast(12_000L)
        val at = homeReleasedAtMs() ?: return cap
        val post = (at + 2_500L).coerceAtLeast(base)
        return minOf(post, cap)
    }
}
