/*
 * Collects timing for one Lua resolve call. It keeps totals and counts for successful and failed
 * HTTP calls, for signing calls timed through wrapSign, and for the slowest upstream request with
 * its host's latest connection flag. Callers feed it through the add, note and wrap methods, and
 * snapshot reads every counter plus the time since construction. For a host's flag to be captured,
 * noteConnection must come before noteUpstream for that host.
 */
package com.yy.myuko.shared.domain.playback.usecase

import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * 单次 Lua resolve 调用的耗时记录器：分别累计 http 与签名 bridge 的耗时。
 *
 * - timeSource 可注入，默认 [TimeSource.Monotonic]。
 * - signing bridge wrapping：套在 sign bridge 外累计 ms。
 */
@Suppress("TooManyFunctions")
class LuaResolveTiming(
    private val timeSource: TimeSource = TimeSource.Monotonic,
) {
    /**
     * Taken at construction, so totalMs runs from creation to each snapshot call.
     */
    private val start: TimeMark = timeSource.markNow()
    private var httpMs = 0L
    private var httpCount = 0
    /**
     * Failures are tracked apart; addHttpFail leaves httpMs and httpCount untouched.
     */
    private var httpFailMs = 0L
    private var httpFailCount = 0
    private var signMs = 0L
    private var signCount = 0

    // 连接相关标记：是否使用共享 client、各 host 最近一次是否为新连接、是否出现过新连接
    private var anyNewConnection = false
    private var sharedClient = false
    /**
     * One entry per host; the last noteConnection for that host wins.
     */
    private val lastConnectionNew = mutableMapOf<String, Boolean>()

    /**
     * 累加一次 http 调用耗时。
     */
    fun addHttp(ms: Long) {
        httpMs += ms
        httpCount++
    }

    /**
     * 单独记录失败的 http 调用（累计失败耗时）。
     */
    fun addHttpFail(ms: Long) {
        httpFailMs += ms
        httpFailCount++
    }
    /**
     * Overwritten on each call; snapshot reports the last value.
     */
    fun noteClientMode(sharedClient: Boolean) {
        this.sharedClient = sharedClient
    }

    fun noteConnection(host: String, isNew: Boolean) {
        lastConnectionNew[host] = isNew
        // Sticky: once any host reports a new connection, the flag stays true even if later calls
        // pass false.
        if (isNew) anyNewConnection = true
    }

    // ===== 最耗时请求归因 =====
    //
    // 记录最慢的单次上游请求及其 host，以及该 host 最近一次是否为新连接。
    private var slowestUpstreamMs = -1L
    private var slowestUpstreamHost: String? = null
    private var slowestUpstreamNew: Boolean? = null
    /**
     * Strict greater-than keeps the first of equal times (120 then 120 keeps the first), and the
     * -1 start lets a 0 ms request be recorded.
     */
    fun noteUpstream(host: String?, ms: Long) {
        if (ms > slowestUpstreamMs) {
            slowestUpstreamMs = ms
            slowestUpstreamHost = host
            // Read at this moment and not updated by later noteConnection calls; null when host is
            // null or was never noted.
            slowestUpstreamNew = host?.let { lastConnectionNew[it] }
        }
    }

    /**
     * 当前累计快照；未记录过上游请求时 slowestUpstreamMs 为 null。
     */
    fun snapshot(): LuaResolveTimingSnapshot {
        // Measured at call time, so repeated snapshots show growing totals.
        val elapsedMs = start.elapsedNow().inWholeMilliseconds
        return LuaResolveTimingSnapshot(
            totalMs = elapsedMs,
            httpMs = httpMs,
            httpCount = httpCount,
            httpFailMs = httpFailMs,
            httpFailCount = httpFailCount,
            signMs = signMs,
            signCount = signCount,
            slowestUpstreamMs = slowestUpstreamMs.takeIf { it >= 0 },
            slowestUpstreamHost = slowestUpstreamHost,
            slowestUpstreamNew = slowestUpstreamNew,
            sharedClient = sharedClient,
            anyNewConnection = anyNewConnection,
        )
    }

    /**
     * 装饰 sign bridge，累计耗时。
     *
     * 不吞异常：无论成功、抛出还是取消，都在 `finally` 中记账后继续传播。
     */
    fun wrapSign(bridge: (String, String) -> String): (String, String) -> String = { action, params ->
        val mark = timeSource.markNow()
        try {
            // The bridge runs as given; its result or exception passes through unchanged.
            bridge(action, params)
        } finally {
            // Runs in finally, so calls that throw are also added to signMs and signCount.
            signMs += mark.elapsedNow().inWholeMilliseconds
            signCount++
        }
    }

}
