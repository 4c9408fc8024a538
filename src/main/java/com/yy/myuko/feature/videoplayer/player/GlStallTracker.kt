package com.yy.myuko.feature.videoplayer.player

/**
 * per-play 诊断字段聚合器 + mao 单次 reopen 门。
 *
 * - stall：`<最长ms>/<次数>/<引擎>`（已 reopen 带 `/r`）
 * - tex：trace 中 gl_tex_fail 计数，出现 final 时带 `/final`
 * - wait：最后一次 `<site>:<ms>`
 *
 * 字段均 @Volatile，无锁。
 */
internal class GlStallTracker {

    @Volatile private var lastWait: String? = null

    @Volatile private var reopened = false

    @Volatile private var stallCount = 0

    @Volatile private var stallEngine: String? = null

    @Volatile private var stallMaxMs = 0L

    @Volatile private var texFailCount = 0

    @Volatile private var texFailFinal = false

    val stallValue: String?
        get() = stallCount.takeIf { it > 0 }?.let { count ->
            "$stallMaxMs/$count/${stallEngine ?: "-"}${if (reopened) "/r" else ""}"
        }

    val texValue: String?
        get() = when {
            // A final event can arrive with no plain fail counted, so at least 1 is reported.
            texFailFinal -> "${maxOf(texFailCount, 1)}/final"
            texFailCount > 0 -> "$texFailCount"
            else -> null
        }

    val waitValue: String?
        get() = lastWait

    /** 卡顿一个区间结束时调用：累计次数、记最长时长与引擎。 */
    fun onGlStall(engine: String, lengthMs: Long) {
        stallCount++
        stallMaxMs = maxOf(stallMaxMs, lengthMs.coerceAtLeast(0))
        stallEngine = engine
    }

    /** 记最后一次等待超时：site 只留字母数字与 `_`、最多 24 字符，空则记 `?`。 */
    fun onGlWaitTimeout(site: String, ms: Long) {
        lastWait = "${site.filter { it.isLetterOrDigit() || it == '_' }.take(24).ifEmpty { "?" }}:${ms.coerceAtLeast(0)}"
    }

    /** 换源/重试清空——字段是 per-play 诊断量，不跨 play 累计。 */
    fun onNewPlay() {
        stallCount = 0
        stallMaxMs = 0L
        stallEngine = null
        lastWait = null
        reopened = false
        texFailCount = 0
        texFailFinal = false
    }

    /** mao reopen 已发起。 */
    fun onReopenedWithMao() {
        reopened = true
    }

    /** trace 快照：数 tex/final 事件。计数取历史最大，final 一旦出现保持为真。 */
    fun onTraceSample(traceJson: String) {
        // The pattern ends at the closing quote, so gl_tex_fail_final is not counted. n matches
        // split into n+1 pieces, e.g. 2 events give 3 pieces, which gives 2.
        val fails = traceJson.split("\"event\":\"gl_tex_fail\"").size - 1
        val final = traceJson.contains("\"event\":\"gl_tex_fail_final\"")
        // Max, not sum: a later snapshot with fewer events never lowers the count.
        texFailCount = maxOf(texFailCount, fails)
        texFailFinal = texFailFinal || final
    }

    /**
     * 最近 stall 的引擎不是 mao、与 [currentEngine] 相同，且本 play 未 reopen 过 → true。
     */
    fun shouldReopenWithMao(currentEngine: String?): Boolean {
        val last = stallEngine ?: return false
        // Allows one reopen per play, and only when the stalling engine is still the current one.
        return !reopened && last != "mao" && last == currentEngine
    }

    private companion object
}
