/*
 * Turns prefetch completed and used counts into an integer hit percentage, then maps that
 * percentage to a prefetch tier; the tier is Full whenever samples are too few.
 */
package com.yy.myuko.shared.data.prefetch

/**
 * 预读命中率分档:完成数 [done] 与使用数 [used]。
 *
 * - 样本 `< 20` → **Full**(允许正常预读);`used > done` 视为全命中 → 100%。
 * - 命中率 `>= 60%` → [PrefetchHitTier.Full];`30..60%` → [PrefetchHitTier.WifiOnly];`< 30%` → [PrefetchHitTier.Off]。
 */
data class PrefetchHitCounts(
    val done: Int,
    val used: Int,
) {
    /** 命中率百分比;样本不足(done < 20)返回 null(无判定 → 按 Full 处理)。 */
    fun ratePct(): Int? {
        if (done < 20) return null
        val u = used.coerceAtMost(done)
        // Integer division truncates: done=40 and used=13 give 32, which is WifiOnly, and 59.9%
        // becomes 59.
        return (u * 100) / done
    }

    fun tier(): PrefetchHitTier {
        val r = ratePct() ?: return PrefetchHitTier.Full
        return when {
            r >= 60 -> PrefetchHitTier.Full
            r >= 30 -> PrefetchHitTier.WifiOnly
            else -> PrefetchHitTier.Off
        }
    }

    companion object {
        val ZERO = PrefetchHitCounts(0, 0)
    }
}
