/*
 * Pure interval arithmetic for heartbeat timing: a 60-second floor for foreground intervals and a
 * random ±10% spread.
 */
package com.yy.myuko.api.heartbeat

import kotlin.random.Random

/**
 * 心跳节律的纯策略算术（前台节律下限夹紧 [foregroundIntervalMs] + 抖动纯函数 [jittered]）。无状态 object，便于单测。
 */
internal object HeartbeatJitter {

    /** 前台节律下限保护（小于 60 秒夹到 60 秒，大值原样）。 */
    fun foregroundIntervalMs(intervalMs: Long): Long =
        intervalMs.coerceAtLeast(60_000L)

    /**
     * [±10%] 均匀抖动；非正值或抖动幅度为 0 时原样返回。
     * @param random 可注入以便测试定点（默认 [Random.Default]）。
     */
    fun jittered(intervalMs: Long, random: Random = Random.Default): Long {
        if (intervalMs <= 0) return intervalMs
        // Integer division truncates: 60000 gives span 6000 and a result in 54000..66000, since
        // the upper bound span + 1 is exclusive; below 10 ms the span is 0.
        val span = intervalMs * 10 / 100  // ±10%
        if (span <= 0) return intervalMs
        return intervalMs + random.nextLong(-span, span + 1)
    }
}
