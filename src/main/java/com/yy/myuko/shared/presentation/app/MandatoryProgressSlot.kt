package com.yy.myuko.shared.presentation.app

import androidx.compose.runtime.Immutable

/** 状态驱动的进度/状态文案槽位。 */
@Immutable
sealed interface MandatoryProgressSlot {
    // 进度条
    /**
     * Only fraction is readable. totalBytes still takes part in equals and hashCode, so two slots
     * with the same fraction but different totals compare unequal. There is no range check:
     * fraction and totalBytes are stored exactly as given.
     */
    data class Determinate(val fraction: Float, private val totalBytes: Long) : MandatoryProgressSlot

    // 终态满条
    data object Full : MandatoryProgressSlot

    // 扫描中
    data object Scanning : MandatoryProgressSlot

    // 搜索中
    data object Searching : MandatoryProgressSlot

    // 速度停滞
    data object Stalled : MandatoryProgressSlot

    // 跑马灯
    data object Wave : MandatoryProgressSlot
}
