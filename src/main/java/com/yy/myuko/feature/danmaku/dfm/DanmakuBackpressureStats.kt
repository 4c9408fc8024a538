/*
 * Backpressure counters that subtract into per-period deltas and add up across views.
 */
package com.yy.myuko.feature.danmaku.dfm

/** Snapshot of backpressure counters summed across danmaku views. */
internal data class DanmakuBackpressureStats(
    val views: Int = 0,
    val offViews: Int = 0,
    val firstOffMs: Long? = null,
    val posted: Long = 0,
    val latched: Long = 0,
    val misses: Long = 0,
    val nudges: Long = 0,
) {
    /**
     * The result describes at most one view: views is 1 only when posted rose or offViews went
     * from 0 to positive, so posted going from 3 to 5 gives views 1.
     */
    operator fun minus(before: DanmakuBackpressureStats): DanmakuBackpressureStats {
        // A view counts in the delta only if it posted since [before] or switched off since then.
        val turnedOff = offViews > 0 && before.offViews == 0
        val active = posted > before.posted || turnedOff
        return DanmakuBackpressureStats(
            views = if (active) 1 else 0,
            offViews = if (active && offViews > 0) 1 else 0,
            firstOffMs = firstOffMs.takeUnless { before.firstOffMs != null },
            posted = (posted - before.posted).coerceAtLeast(0),
            latched = (latched - before.latched).coerceAtLeast(0),
            misses = (misses - before.misses).coerceAtLeast(0),
            nudges = (nudges - before.nudges).coerceAtLeast(0),
        )
    }

    operator fun plus(o: DanmakuBackpressureStats): DanmakuBackpressureStats = DanmakuBackpressureStats(
        views = views + o.views,
        offViews = offViews + o.offViews,
        firstOffMs = listOfNotNull(firstOffMs, o.firstOffMs).minOrNull(),
        posted = posted + o.posted,
        latched = latched + o.latched,
        misses = misses + o.misses,
        nudges = nudges + o.nudges,
    )

    companion object
}
