package com.yy.myuko.shared.domain.ad

/**
 * SDK 限流的冷却窗口，读一次后固定到本次进程生命周期。
 */
object AdSdkThrottleBackoff {
    /**
     * Always 60000 ms (60 s). It is computed once and reused for the process lifetime.
     */
    val currentMs: Long by lazy { 60000L }
}
