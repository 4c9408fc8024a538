/*
 * Shared support for the notice reveal path: loggers, a monotonic clock for timing marks, parsers
 * that turn JavaScript evaluation results into readiness checks, and a frame-signal helper that
 * tries an animation-frame probe before a frame-time delay. It also holds process-wide volatile
 * state for one prewarmed WebView and a flag recording whether any notice WebView was ever warmed
 * or created. holdNoticeWarmWebView and markNoticeHtmlWebViewCreated set that flag, which never
 * resets, while releaseNoticeWarmWebView clears and destroys only the held view.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.notice

import android.content.Context
import android.os.SystemClock
import android.webkit.WebView
import com.yy.myuko.core.platform.logger
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow

/** 公告显示链路的诊断日志。 */
internal val noticeDiagLog = logger("NoticeDiag")

/** 公告 WebView 预热日志。 */
internal val noticePrewarmLog = logger("NoticePrewarm")

/** 公告 WebView 本身的日志。 */
internal val noticeWebViewLogger = logger("NoticeWebView")

/** 公告链路打点用的时钟：从进程里第一次用到起算的毫秒数（单调）。 */
internal object NoticeRevealClock {
    // The mark is taken when the object is first accessed, so elapsed times count from then, not
    // from process start.
    private val start = TimeSource.Monotonic.markNow()

    fun elapsedMs(): Long = start.elapsedNow().inWholeMilliseconds
}

/** 一次 JS evaluate 的原样返回。 */
internal data class NoticeJsResult(val value: String)

/** JS 返回值的日志形式：null 记作 "null"，过长截到 48 字符。 */
internal fun noticeJsRetForLog(ret: String?): String =
    when {
        /**
         * A 60-character result logs as its first 48 characters plus an ellipsis; 48 characters or
         * fewer stay whole.
         */
        ret == null -> "null"
        ret.length > 48 -> ret.take(48) + "…"
        else -> ret
    }

/**
 * Trims whitespace, then removes one pair of surrounding double quotes only when both ends have
 * one, as evaluateJavascript returns strings JSON-quoted; so "\"true\"" and "true" both read as
 * true.
 */
private fun String?.jsValue(): String? = this?.trim()?.removeSurrounding("\"")

/** notice-root 已排版：测量脚本返回了一个数（无 notice-root 时返回 null）。 */
internal fun noticeRootLaidOut(ret: String?): Boolean = ret.jsValue()?.toDoubleOrNull()?.isFinite() == true

/** 提前就绪脚本返回 true：正文容器已有尺寸和子节点。 */
internal fun noticeEarlyReady(ret: String?): Boolean = ret.jsValue() == "true"

/** rAF 探针已置 1。 */
internal fun noticeFrameProbeDone(ret: String?): Boolean = ret.jsValue()?.toDoubleOrNull() == 1.0

/** 公告揭开的原因。 */
enum class NoticeRevealReason { Ready, FrameCommitted, Timeout }

/** 首帧提交的信号来源：WebView 的 visual state 回调，或 rAF 探针，或兜底延时。 */
enum class NoticeFrameSignal { VisualState, AnimationFrame, Delay }

/**
 * visual state 之外的首帧信号：rAF 探针到了为 [NoticeFrameSignal.AnimationFrame]；否则等 [fallbackDelayMs]
 * 帧时间，等到为 [NoticeFrameSignal.Delay]，帧时钟停着（超时）为 null。
 */
internal suspend fun rafNoticeFrameSignal(
    visualFrameRequested: Boolean,
    fallbackDelayMs: Long,
    animationFrameProbe: suspend () -> Boolean,
): NoticeFrameSignal? {
    // A successful probe returns at once, without waiting for the delay.
    if (animationFrameProbe()) return NoticeFrameSignal.AnimationFrame
    noticeDiagLog.i { "NoticeFrameProbe fallback_delay ms=$fallbackDelayMs visual_requested=$visualFrameRequested" }
    // A null from awaitNoticeFrameDelay becomes null here, meaning neither signal arrived;
    // visualFrameRequested only goes into the log.
    return if (awaitNoticeFrameDelay(fallbackDelayMs) != null) NoticeFrameSignal.Delay else null
}

/** 公告面板上的手势：是否按着、最后一次滚动的时刻（[nowMs] 时基）。 */
class NoticeScrollActivity(val nowMs: () -> Long) {
    /**
     * Both flows start idle: not pressed, and null for no scroll yet.
     */
    val pressed = MutableStateFlow(false)
    val lastScrollAtMs = MutableStateFlow<Long?>(null)

    /**
     * Stamps the time from nowMs, so writers and readers of lastScrollAtMs share one time base.
     */
    fun onScroll() {
        lastScrollAtMs.value = nowMs()
    }
}

/** 异步启动 WebView 内核（加载 provider）；结果在主线程回调。 */
internal interface NoticeWebViewStartUp {
    fun start(
        context: Context,
        shouldRunUiThreadStartUpTasks: Boolean,
        onDone: (success: Boolean, uiThreadTimeMillis: Long) -> Unit,
    )
}

/** 预热用的独立 WebView；公告页首帧提交或渲染进程没了时释放。 */
@Volatile
internal var noticeWarmWebView: WebView? = null

/** [noticeWarmWebView] 建立的时刻（uptime 毫秒）。 */
@Volatile
internal var noticeWarmWebViewSince: Long = 0L

/**
 * Set when a warm view is held or a notice WebView is created, and never cleared, so
 * noticeWebViewWarmed stays true after the warm view is released.
 */
@Volatile
private var noticeWebViewEverWarmed = false

/** 本进程里公告 WebView 是否已预热过（或已建过一个公告 WebView）。 */
fun noticeWebViewWarmed(): Boolean = noticeWebViewEverWarmed

/** 登记一个预热 WebView。 */
internal fun holdNoticeWarmWebView(view: WebView) {
    // Records the view, its creation time on the uptime clock, and the sticky warmed flag.
    noticeWarmWebView = view
    noticeWarmWebViewSince = SystemClock.uptimeMillis()
    noticeWebViewEverWarmed = true
}

/** 释放预热 WebView（没有时什么也不做）。 */
internal fun releaseNoticeWarmWebView(reason: String) {
    // The field is cleared before destroy, so a repeated call returns at the null check; a throw
    // from destroy is swallowed.
    val view = noticeWarmWebView ?: return
    noticeWarmWebView = null
    noticePrewarmLog.i { "NoticeWebViewPrewarm event=release reason=$reason t_ms=${NoticeRevealClock.elapsedMs()}" }
    runCatching { view.destroy() }
}

/** 公告正文 WebView 已建：内核已加载，之后的 WebView 视为已预热。 */
internal fun markNoticeHtmlWebViewCreated() {
    // Sets only the sticky flag and leaves any held warm view untouched.
    noticeWebViewEverWarmed = true
    noticeDiagLog.i { "NoticeHtmlWebView created t_ms=${NoticeRevealClock.elapsedMs()}" }
}
