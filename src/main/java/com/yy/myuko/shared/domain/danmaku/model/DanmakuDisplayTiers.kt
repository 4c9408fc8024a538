package com.yy.myuko.shared.domain.danmaku.model

import kotlin.math.abs

/** The values the danmaku settings sliders offer, ascending; stored settings snap to them. */
object DanmakuDisplayTiers {
    val displayArea: List<Float> = listOf(0.25f, 0.5f, 0.75f, 1f)
    val opacity: List<Float> = listOf(0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1f)
    val fontSizeSp: List<Float> = listOf(14f, 16f, 18f, 20f, 22f)
    val speedDpPerSecond: List<Float> = listOf(30f, 50f, 88f, 130f, 180f)

    /** Index of the tier nearest [value]; a tie goes to the lower tier, NaN to the first. */
    fun closestIndex(tiers: List<Float>, value: Float): Int {
        if (!value.isFinite()) return 0
        var best = 0
        for (i in tiers.indices) {
            if (abs(tiers[i] - value) < abs(tiers[best] - value)) best = i
        }
        return best
    }

    fun snap(tiers: List<Float>, value: Float): Float = tiers[closestIndex(tiers, value)]
}

/** The same config with each slider value moved to its nearest tier. */
fun DanmakuConfig.snapToDisplayTiers(): DanmakuConfig = copy(
    opacity = DanmakuDisplayTiers.snap(DanmakuDisplayTiers.opacity, opacity),
    fontSizeSp = DanmakuDisplayTiers.snap(DanmakuDisplayTiers.fontSizeSp, fontSizeSp),
    displayArea = DanmakuDisplayTiers.snap(DanmakuDisplayTiers.displayArea, displayArea),
    speedDpPerSecond = DanmakuDisplayTiers.snap(DanmakuDisplayTiers.speedDpPerSecond, speedDpPerSecond),
)
