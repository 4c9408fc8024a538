package com.yy.myuko.shared.domain.playback.usecase

import kotlin.ranges.coerceAtLeast

/**
 * 单次 Lua 解析耗时的分段拆分快照.
 *
 * 分段关系:
 *   total = sign + http + httpFail + exec
 * 其中 exec 为扣除其余各段后的剩余部分 (不小于 0).
 *
 * 聚合语义:
 *   - [plus] 耗时与次数字段相加; [count] 为两边之和.
 *   - slowestUpstream* 取 [slowestUpstreamMs] 较大者 (null 视为最小, 相等时保留左侧).
 *   - [sharedClient] 任一子项为 true -> true.
 *   - [anyNewConnection] 任一子项为 true -> true.
 */
data class LuaResolveTimingSnapshot(
    /** 外层总墙钟耗时. */
    val totalMs: Long,

    val httpMs: Long,
    val httpCount: Int,
    val httpFailMs: Long,
    val httpFailCount: Int,

    val signMs: Long,
    val signCount: Int,

    /**
     * 累加的 snapshot 数量. 单次调用为 1; [plus] 后为两边 [count] 之和.
     */
    val count: Int = 1,

    /**
     * 最慢上游的耗时、主机及是否新建连接, 供日志 ([toSegmentExtra]) 使用.
     * 聚合时取 [slowestUpstreamMs] 较大者.
     */
    val slowestUpstreamMs: Long? = null,
    val slowestUpstreamHost: String? = null,
    val slowestUpstreamNew: Boolean? = null,

    /**
     * 是否使用共享客户端.
     * lua 字段尾段: s = shared / p = 非共享.
     */
    val sharedClient: Boolean = false,

    /** 是否存在新建连接; lua 字段尾段追加 c. */
    val anyNewConnection: Boolean = false,
) {
    /** = total - http - httpFail - sign, coerceAtLeast(0). */
    val execMs: Long
        get() = (totalMs - httpMs - httpFailMs - signMs).coerceAtLeast(0L)

    /** 聚合两份快照: 耗时字段相加、次数相加、上游标签取耗时大者. */
    operator fun plus(other: LuaResolveTimingSnapshot): LuaResolveTimingSnapshot {
        // 耗时大者胜出 (null = 最小).
        val thisUp = slowestUpstreamMs ?: -1L
        // Mapping null to -1 lets any non-negative duration beat a missing one, and two nulls stay
        // null.
        val otherUp = other.slowestUpstreamMs ?: -1L
        // The strict > keeps the left side on ties. Host and tag come from the same snapshot as
        // the duration, so the three labels always stay together.
        val widerUp = if (otherUp > thisUp) other else this
        // execMs is recomputed from the summed fields rather than added. Example: total 10/http 20
        // (exec 0) plus total 50/http 10 (exec 40) gives exec 30, not 40.
        return LuaResolveTimingSnapshot(
            totalMs = totalMs + other.totalMs,
            httpMs = httpMs + other.httpMs,
            httpCount = httpCount + other.httpCount,
            httpFailMs = httpFailMs + other.httpFailMs,
            httpFailCount = httpFailCount + other.httpFailCount,
            signMs = signMs + other.signMs,
            signCount = signCount + other.signCount,
            count = count + other.count,
            // 归属标签取耗时大者.
            slowestUpstreamMs = widerUp.slowestUpstreamMs,
            slowestUpstreamHost = widerUp.slowestUpstreamHost,
            slowestUpstreamNew = widerUp.slowestUpstreamNew,
            // sharedClient / anyNewConnection: OR.
            sharedClient = sharedClient || other.sharedClient,
            anyNewConnection = anyNewConnection || other.anyNewConnection,
        )
    }

    /**
     * Segment extra 项 lua:
     *   `<count>,<total>,<sign>/<signCount>,<http>/<httpCount>,
     *    <httpFail>/<httpFailCount>,<exec>,<slowestUpstreamMs>@<host><tag>,<s|p>[c]`
     *
     *   - 上游字段: 无 [slowestUpstreamMs] 时为 "-"; host 缺失时为 "-";
     *     tag 为 "+n" (新建连接) / "+r" (复用) / "" (未知).
     *   - 尾段: s (共享客户端) / p (非共享), 有新建连接时追加 c.
     */
    fun toSegmentExtra(): Map<String, String> {
        val upstreamTagNew = when (slowestUpstreamNew) {
            true -> "+n"
            false -> "+r"
            null -> ""
        }
        // Without a duration the whole field is "-", even if a host or tag is set.
        val upstreamField = if (slowestUpstreamMs != null) {
            "$slowestUpstreamMs@${slowestUpstreamHost ?: "-"}$upstreamTagNew"
        } else "-"
        val reuseTag = (if (sharedClient) "s" else "p") + if (anyNewConnection) "c" else ""
        // Example: "1,120,10/1,80/2,0/0,30,50@h+n,pc".
        val value = listOf(
            count.toString(),
            totalMs.toString(),
            "$signMs/$signCount",
            "$httpMs/$httpCount",
            "$httpFailMs/$httpFailCount",
            execMs.toString(),
            upstreamField,
            reuseTag,
        ).joinToString(",")
        return mapOf("lua" to value)
    }
}
