package com.yy.myuko.shared.domain.ad

/**
 * 广告 No Fill 的冷却窗口，读一次后固定到本次进程生命周期。
 */
object SwitchAdNoFillBackoff {
    /**
     * Always 120000 ms (2 minutes). It is computed once and reused for the process lifetime.
     */
    val currentMs: Long by lazy { 120000L }
}
