/*
 * Records how long each cast-connection stage takes, timing it in milliseconds from the moment of
 * construction through the injected clock. mark stores one timestamp per Stage in a LinkedHashMap.
 * summary, castMs and lastStage all read that map, and each relies on its insertion order matching
 * the enum order.
 */
package com.yy.myuko.shared.domain.cast

/** 投屏连接各阶段耗时追踪(诊断日志用)。
 *
 *  各阶段时间戳为 Long(ms),由调用方通过注入的 [clock] 取值;以创建时刻为起点,
 *  最终由 [summary] 拼出单行 `投屏连接耗时:` 诊断日志。纯 common 代码、不依赖任何业务。 */
class CastConnectTimeline(private val clock: () -> Long) {
    enum class Stage(val field: String) {
        Locked("lockMs"), Gated("gateMs"), Resolved("resolveMs"), Cast("castMs"),
        Seek("seekMs"), Speed("speedMs"), Volume("volumeMs"), Connected("connectedMs"),
    }

    enum class ProxySource(val tag: String) {
        Fallback("proxy_fallback"), Memory("proxy_mem"), Https("proxy_https"), Precheck("proxy_pre"),
    }

    private val startedAt: Long = clock()
    private val marks = LinkedHashMap<Stage, Long>()

    /** 当前累计的下发尝试次数(诊断用,可观测)。 */
    var attempts: Int = 0
        private set

    /** 本次连接是否经由代理(诊断用;true/false/null=未决)。 */
    var proxied: Boolean? = null
    /** 代理判定的来源(诊断用;未决时为 null)。 */
    var proxySource: ProxySource? = null
    /** 本次连接的播放素材摘要(诊断用,可空)。 */
    var media: CastMedia? = null

    /** 记录一次下发尝试。 */
    fun beginAttempt() { attempts++ }

    /** 记录 [stage] 完成时刻。先裁剪其之后的全部已记录阶段再覆盖,
     *  保证诊断链路时间戳按阶段顺序排列。 */
    fun mark(stage: Stage) {
        // Re-marking an earlier stage, such as Resolved on a retry, drops every later stage first.
        // This keeps the map in enum order, so lastStage reports the furthest stage still valid.
        marks.keys.removeAll { it.ordinal > stage.ordinal }
        marks[stage] = clock()
    }

    /** 单行诊断日志。各阶段相对上一个已记录阶段(或起点)的耗时以 `, ` 串起(缺失阶段打 `-`),
     *  便于在 logcat 里定位"慢在哪"。 */
    fun summary(device: String, result: String): String {
        val sb = StringBuilder()
        var prev = startedAt
        for (s in Stage.entries) {
            val t = marks[s]
            // A missing stage does not advance prev, so its time is counted in the next recorded
            // stage. For example, with start 0, Locked at 100 and Resolved at 250, the output is
            // lockMs=100, gateMs=- and resolveMs=150.
            if (t == null) { sb.append(", ").append(s.field).append("=-") }
            else { sb.append(", ").append(s.field).append('=').append(t - prev); prev = t }
        }
        // The clock is read again here, so totalMs also includes time spent after the last mark.
        val total = clock() - startedAt
        return "投屏连接耗时: device=$device, result=$result, attempts=$attempts$sb, totalMs=$total"
    }

    /** 距发起的总耗时(ms)。 */
    fun totalMs(): Long = clock() - startedAt

    /** 从 [Stage.Cast] 之前最后一个已记录阶段(无则起点)到 [Stage.Cast] 的耗时(ms);未记录 Cast 时为 null。 */
    val castMs: Long?
        get() = marks[Stage.Cast]?.let { c ->
            val prev = marks.entries.lastOrNull { it.key.ordinal < Stage.Cast.ordinal }?.value ?: startedAt
            c - prev
        }

    /** 最近一个完成的阶段(失败时用于定位卡在哪一步)。 */
    val lastStage: Stage?
        get() = marks.keys.lastOrNull()
}
