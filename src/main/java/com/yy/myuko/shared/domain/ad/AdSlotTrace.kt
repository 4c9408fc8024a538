/*
 * Collects the timestamps and outcome flags for one ad display attempt, then writes a single
 * formatted line when the attempt ends. Each event method takes the shared lock, records its first
 * timestamp or value, and does nothing once `finished` is set. `finish` or `finishAs` sets
 * `finished`, builds the line with `buildLine`, and passes it to the sink. `buildLine` gets each
 * duration by subtracting recorded timestamps. It hands result aliases, deny reason codes and
 * token cleaning to the top-level helpers in AdSlotTraceKt.
 */
package com.yy.myuko.shared.domain.ad

import arrow.core.Either
import kotlinx.datetime.Clock
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * 单次广告展示过程的结构化时序 trace，作为 coroutineContext element 传递。
 *
 * - **一个槽 × 一次展示 = 一条**记录，耗时全部由注入的 [nowMs] 时钟相减得出。
 * - 只在 [finish]/[finishAs] 中输出（恰好 1 条），落盘走注入的 [sink]
 *   （默认 Kermit `Logger.i`，受 minSeverity 过滤）；测试可注入 lambda 断言。
 *
 * 一行格式：
 * ```
 * AdSlotTrace slot=<Code> cid=<correlationId 前 8 位> decision=<show|deny|na> denyReason=<code>
 *   acquire=<获取方式，默认 na> sigMs=<签名请求→签名返回>
 *   waitMs=<开始→展示> loadMs=<加载开始→加载完成> holdMs=<加载完成→commit>
 *   showAckMs=<commit→展示> result=<结果别名> errCode=<code>
 *   network=<网络> pageMs=<commit→页面置顶> playMs=<commit→播放>
 *   [Splash 仅：readyMs=<开始→加载完成>]
 * ```
 * - `denyReason`、`errCode`、`network` 拼接前都经 [sanitizeTraceToken] 净化。
 */
class AdSlotTrace(
    private val slotCode: String,
    correlationId: String,
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val sink: (line: String) -> Unit = { line -> adSlotTraceLogger.i { line } },
) : AbstractCoroutineContextElement(Key) {

    // The companion object is also the context key, so the trace can be read back from a coroutine
    // context using the class name.
    companion object Key : CoroutineContext.Key<AdSlotTrace>

    // 状态可能在不同线程间交错写入；持锁保证状态可见性，并保证 sink 恰好输出一行。
    private val lock = Any()
    // Only the first 8 characters of the id appear in the line, and an empty id prints as "-".
    private val cid: String = correlationId.take(8).ifEmpty { "-" }
    // This is captured at construction, so `waitMs` and `readyMs` measure from when the trace
    // object was created.
    private val startedAt = nowMs()
    // Every timestamp field uses 0 to mean "not recorded", and `span` prints "-" for such an end,
    // so the clock must return positive values.
    private var sigRequestedAt = 0L // 签名请求时刻；0=未触发
    private var sigAt = 0L // 签名结果到手时刻
    private var commitAt = 0L // 展示提交时刻
    private var renderAt = 0L // 加载阶段开始
    private var loadedAt = 0L // 加载阶段结束
    private var loadAbandoned = false // 加载已放弃
    private var shownAt = 0L // 容器展示时刻
    private var pageAt = 0L // 广告页面置顶时刻
    private var playAt = 0L // 播放开始时刻
    private var shouldShow: Boolean? = null
    private var serverDenyReason = ""
    private var errCode: String? = null
    private var network: String? = null
    private var acquire = "na" // 由 onRenderStarted 写入的获取方式
    private var finished = false

    // Both ends must be recorded or the result is "-"; a negative difference is clamped, so start
    // 1000 and end 1250 give "250" while end 900 gives "0".
    private fun span(start: Long, end: Long): String =
        if (start > 0L && end > 0L) (end - start).coerceAtLeast(0L).toString() else "-"

    fun onSignatureRequested() = synchronized(lock) {
        if (!finished && sigRequestedAt == 0L) sigRequestedAt = nowMs()
    }

    fun onSignature(shouldShow: Boolean, denyReason: String, quotaExhausted: Boolean) = synchronized(lock) {
        if (finished) return@synchronized
        if (sigAt == 0L) sigAt = nowMs()
        // An exhausted quota forces a deny even when the server said show; a repeated call
        // overwrites the verdict and reason but keeps the first `sigAt`.
        this.shouldShow = shouldShow && !quotaExhausted
        // 没有原因码且额度耗尽时，用稳定标签标注该次 deny。
        this.serverDenyReason = denyReason.ifBlank { if (quotaExhausted) "quotaExhausted" else "" }
    }

    /** 广告页面到达前台时记录时刻（仅首次）。 */
    fun onAdPageOnTop() = synchronized(lock) {
        if (!finished && pageAt == 0L) pageAt = nowMs()
    }

    /** 仅在尚无签名结论时写入 shouldShow。 */
    fun onPreparedSignature(shouldShow: Boolean) = synchronized(lock) {
        // A prepared signature only fills in a missing verdict and never overrides one set by
        // `onSignature`.
        if (!finished && this.shouldShow == null) this.shouldShow = shouldShow
    }

    fun onShowCommitted() = synchronized(lock) {
        if (!finished && commitAt == 0L) commitAt = nowMs()
    }

    /** 加载开始：记录时刻与获取方式（仅首次）。 */
    fun onRenderStarted(acquire: String) = synchronized(lock) {
        if (!finished && renderAt == 0L) {
            renderAt = nowMs()
            this.acquire = acquire
        }
    }

    /** 加载完成：记录时刻；network 仅在尚未记录时写入。 */
    fun onLoaded(network: String?) = synchronized(lock) {
        if (!finished && loadedAt == 0L) loadedAt = nowMs()
        // Here the first non-blank network wins, but `onContainerShown` can replace it later.
        if (!finished && this.network == null) this.network = network.takeUnless { it.isNullOrBlank() }
    }

    fun onLoadAbandoned() = synchronized(lock) {
        if (!finished) loadAbandoned = true
    }

    fun onSdkError(errCode: String?) = synchronized(lock) {
        if (!finished && this.errCode == null) this.errCode = errCode.takeUnless { it.isNullOrBlank() }
    }

    fun onContainerShown(network: String?) = synchronized(lock) {
        if (!finished) {
            if (shownAt == 0L) shownAt = nowMs()
            // Unlike `onLoaded`, any non-blank network reported at display time overwrites the
            // stored one.
            network?.takeIf { it.isNotBlank() }?.let { this.network = it }
        }
    }

    fun onPlayStarted() = synchronized(lock) {
        if (!finished && playAt == 0L) playAt = nowMs()
    }

    /** 当前记录的网络标识。 */
    fun currentNetwork(): String? = synchronized(lock) { network }

    /** @return false = 已终结过，本次不输出。 */
    fun finish(result: Either<AdError, AdSuccess>?): Boolean {
        val line = synchronized(lock) {
            if (finished) return false
            finished = true
            buildLine(result, nowMs())
        }
        // The sink runs outside the lock, so a slow sink does not block event calls from other
        // threads; the `finished` check already lets only one caller get here.
        sink(line)
        return true
    }

    // 无 Either 结果时由调用点直接给出结果别名，输出前经过净化。
    fun finishAs(outcome: String): Boolean {
        val line = synchronized(lock) {
            if (finished) return false
            finished = true
            // With a null result, the NotEnabled check and the error-based deny branches cannot
            // fire, so the decision depends on `shouldShow` alone and prints "na" when it is
            // unset.
            buildLine(null, nowMs(), sanitizeTraceToken(outcome))
        }
        sink(line)
        return true
    }

    private fun buildLine(result: Either<AdError, AdSuccess>?, now: Long, splashResult: String? = null): String {
        val resolvedResult = splashResult ?: resolveAdSlotTraceResult(result, shownAt > 0L, commitAt > 0L, loadAbandoned, errCode)
        // NotEnabled counts as a deny even if the server said show, because it is checked before
        // `shouldShow`.
        val denied = result?.leftOrNull() == AdError.NotEnabled
        val decision = when {
            denied -> "deny"
            shouldShow == true -> "show"
            // For example, with `shouldShow` unset and result Left(Preparing), the result resolves
            // to "denied", giving decision "deny" and deny reason "sig_pending".
            shouldShow == false || (result?.leftOrNull() != null && resolvedResult == "denied") -> "deny"
            else -> "na"
        }
        val denyReason = when {
            // When the server denied, its reason is preferred; otherwise the local code of the
            // error is used, or an empty string on success.
            shouldShow == false -> serverDenyReason.ifEmpty { result?.leftOrNull()?.let { localDenyReasonOf(it) } ?: "" }
            resolvedResult != "denied" -> ""
            result?.leftOrNull() != null -> localDenyReasonOf(result.leftOrNull()!!) ?: ""
            else -> ""
        }
        return buildString {
            append("AdSlotTrace")
            append(" slot=").append(sanitizeTraceToken(slotCode))
            append(" cid=").append(cid)
            append(" decision=").append(decision)
            append(" denyReason=").append(sanitizeTraceToken(denyReason))
            append(" acquire=").append(acquire)
            append(" sigMs=").append(span(sigRequestedAt, sigAt))
            // Open-ended spans run to `now`, so an attempt that was never shown reports the time
            // elapsed until finish.
            append(" waitMs=").append(span(startedAt, shownAt.takeIf { it > 0L } ?: now))
            append(" loadMs=").append(span(renderAt, loadedAt.takeIf { it > 0L } ?: now))
            // `holdMs` is "-" if loading never finished, and runs to `now` if loaded but never
            // committed.
            append(" holdMs=").append(span(loadedAt, commitAt.takeIf { it > 0L } ?: now))
            append(" showAckMs=").append(if (shownAt > 0L) span(commitAt, shownAt) else "-")
            append(" result=").append(resolvedResult)
            append(" errCode=").append(sanitizeTraceToken(errCode.orEmpty()))
            append(" network=").append(sanitizeTraceToken(network.orEmpty()))
            append(" pageMs=").append(span(commitAt, pageAt))
            append(" playMs=").append(span(commitAt, playAt))
            if (slotCode == AdSlot.Splash.code) {
                // Unlike `loadMs`, `readyMs` prints "-" when loading never finished instead of
                // measuring up to `now`.
                append(" readyMs=").append(span(startedAt, loadedAt.takeIf { it > 0L } ?: 0L))
            }
        }
    }
}
