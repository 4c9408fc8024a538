package com.garlenex.player

/**
 * 单个窗口内的 present 间隔统计：`p50Ms` 中位间隔、`p95Ms` 第 95 分位、`maxMs` 最大、
 * `over50` 间隔 >50ms 的数量 + `frames` 样本数。
 *
 * @property maxMs 最大间隔（ms）
 */
public data class FramePresentPace(
    public val index: Int,
    public val frames: Int,
    public val p50Ms: Double,
    public val p95Ms: Double,
    public val maxMs: Double,
    public val over50: Int,
    private val windowMs: Long,
) {
    public companion object {
        /**
         * 由 present 间隔样本聚合：`sorted[n/2] sorted[n*95/100] sorted[n-1]`，>50ms 计数；样本少于 2 个返回 null。
         * 会原地排序 [intervalsMs]。
         *
         * @param intervalsMs present 间隔样本（ms）
         */
        public fun of(index: Int, intervalsMs: FloatArray, windowMs: Long): FramePresentPace? {
            if (intervalsMs.size < 2) return null
            intervalsMs.sort()
            val n = intervalsMs.size
            // Upper median for even n: n=4 takes index 2.
            val p50 = intervalsMs[n / 2].toDouble()
            // Integer index: n=20 gives 20*95/100=19, the maximum; n=2 gives 1. It is always below
            // n.
            val p95 = intervalsMs[n * 95 / 100].toDouble()
            val mx = intervalsMs[n - 1].toDouble()
            val over50 = intervalsMs.count { it > 50f }
            return FramePresentPace(index, n, p50, p95, mx, over50, windowMs)
        }
    }
}
