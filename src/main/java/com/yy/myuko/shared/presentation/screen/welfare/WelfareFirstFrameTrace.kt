/*
 * Logs timing events for one page through a Kermit logger. Each event carries an entry counter,
 * plus a sinceEnterMs value measured from the mark set by markEnter. The two render markers log at
 * most once per entry. signInReady and cacheRead also pass their exact line to the optional sink.
 * request wraps a suspend call that returns Either and logs its start, its outcome and its cost.
 */
package com.yy.myuko.shared.presentation.screen.welfare

import arrow.core.Either
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.yy.myuko.core.platform.logger
import kotlin.time.Clock
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * 页面级时延追踪：首帧是否卡在网络、各接口耗时。
 *
 * 用法：
 * 1. 看 `first_full_render` / `signin_ready`（或 `welfare_first_render`），比较 `sinceEnterMs`。
 * 2. 搜 `cache_read`：缓存读取结果与耗时。
 * 3. 搜 `req_end`：单接口 `costMs`。
 */
class WelfareFirstFrameTrace(
    private val timeSource: TimeSource = TimeSource.Monotonic,
    private val wallClockMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    /** 额外的日志输出；为 null 时不写 */
    private val sink: ((String) -> Unit)? = null,
) {
    private val log = logger("WelfareFirstFrame")
    private var entry = 0
    private var enterMark: TimeMark? = null
    private var enterFromInit = false
    private var firstContentRenderLogged = false
    private var firstFullRenderLogged = false
    private var contentPresentAtEnter = false

    // Returns -1 until the first accepted markEnter.
    private fun sinceEnterMs(): Long = enterMark?.elapsedNow()?.inWholeMilliseconds ?: -1L

    /** ViewModel 或 Screen 进入时调用；VM init 与 Screen 重复 enter 会去重。 */
    fun markEnter(fromViewModelInit: Boolean, contentPresent: Boolean = false) {
        // If the ViewModel entered and the full render has not been logged, the next Screen enter
        // is dropped. That call clears the flag, so a later Screen enter starts a new entry.
        if (!fromViewModelInit && enterFromInit && !firstFullRenderLogged) {
            enterFromInit = false
            return
        }
        entry += 1
        enterMark = timeSource.markNow()
        enterFromInit = fromViewModelInit
        // Clearing both flags lets each new entry log its own first renders.
        firstFullRenderLogged = false
        firstContentRenderLogged = false
        contentPresentAtEnter = contentPresent
        log.i {
            "event=page_enter entry=$entry source=${if (fromViewModelInit) "vm_init" else "screen"}" +
                " wallMs=${wallClockMs()}"
        }
    }

    /** 首次可见内容（含缓存注入）。 */
    fun markFirstContentRender(hasContent: Boolean) {
        // Render markers are ignored until some markEnter has happened.
        if (enterMark == null || firstContentRenderLogged) return
        firstContentRenderLogged = true
        val source =
            when {
                // The check order matters: content present at enter is reported as memory even if
                // hasContent is also true.
                contentPresentAtEnter -> "memory"
                hasContent -> "cache"
                else -> "network"
            }
        log.i {
            "event=welfare_first_render entry=$entry source=$source ms=${sinceEnterMs()} wallMs=${wallClockMs()}"
        }
    }

    /**
     * 首屏完整渲染，每次进入只记一次。
     * 签到状态另由 [signInReady] 记录。
     */
    fun markFirstFullRender(state: WelfareState) {
        if (enterMark == null || firstFullRenderLogged) return
        firstFullRenderLogged = true
        // Once the full render is logged, a later Screen enter is no longer deduplicated and
        // counts as a new entry.
        enterFromInit = false
        log.i {
            "event=first_full_render entry=$entry sinceEnterMs=${sinceEnterMs()} wallMs=${wallClockMs()} " +
                "loggedIn=${state.isLoggedIn} taskListFailed=${state.isTaskListLoadFailed} " +
                "signInLoaded=${state.calendar != null} signInFailed=${state.isCalendarLoadFailed} " +
                "todaySigned=${state.todaySigned} memberKnown=${state.isMembershipStatusKnown} " +
                "coinKnown=${state.walletInfo != null}"
        }
    }

    /** 签到日历就绪时记录，同时写入 sink。 */
    fun signInReady(source: String, present: Boolean) {
        // This is not limited to once per entry and does not require an enter mark, so it can log
        // sinceEnterMs=-1.
        val raw =
            "event=signin_ready entry=$entry source=$source snapshotShown=$present sinceEnterMs=${sinceEnterMs()} wallMs=${wallClockMs()}"
        log.i { raw }
        sink?.invoke(raw)
    }

    /** 取当前时间标记，供调用方自行计时。 */
    fun markNow(): TimeMark = timeSource.markNow()

    /** 无 enter 标记时 sinceEnterMs 为 -1，乱序日志不会误读为真实相对时延。 */
    fun cacheRead(result: String, costMs: Long, detail: String) {
        // An empty detail adds nothing, so the line has no stray space.
        val suffix = if (detail.isEmpty()) "" else " $detail"
        val raw =
            "event=cache_read entry=$entry result=$result costMs=$costMs$suffix sinceEnterMs=${sinceEnterMs()} " +
                "wallMs=${wallClockMs()}"
        log.i { raw }
        sink?.invoke(raw)
    }

    suspend fun <L, R> request(api: String, block: suspend () -> Either<L, R>): Either<L, R> {
        val t0 = timeSource.markNow()
        log.i { "event=req_start entry=$entry api=$api sinceEnterMs=${sinceEnterMs()} wallMs=${wallClockMs()}" }
        // If block throws, the exception propagates and no req_end line is written.
        val result = block()
        log.i {
            "event=req_end entry=$entry api=$api ok=${result.isRight()} costMs=${t0.elapsedNow().inWholeMilliseconds} " +
                "sinceEnterMs=${sinceEnterMs()} wallMs=${wallClockMs()}"
        }
        return result
    }

    companion object
}
