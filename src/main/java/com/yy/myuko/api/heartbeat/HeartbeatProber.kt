/*
 * A probe-mode heartbeat source, whose companion also offers a monotonic millisecond clock counted
 * from the companion's first use.
 */
package com.yy.myuko.api.heartbeat

import kotlin.time.TimeSource

/**
 * 探测模式下的一次心跳：[tick] 发一次探测心跳，拿不到响应时返回 null
 * （[HeartbeatScheduler] 随即改走 [HeartbeatClient.post]）。
 */
interface HeartbeatProber {
    suspend fun tick(): HeartbeatResponse?

    companion object {
        private val origin = TimeSource.Monotonic.markNow()

        /** 单调时钟（毫秒，自进程内首次使用起算），供节流与窗口计算。 */
        fun monotonicMs(): () -> Long = { origin.elapsedNow().inWholeMilliseconds }
    }
}
