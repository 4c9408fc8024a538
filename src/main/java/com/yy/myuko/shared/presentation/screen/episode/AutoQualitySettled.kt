package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.playback.AutoQualityReason

/**
 * 自动画质结算事件。
 *
 * @property from 换源前档位 code。
 * @property to 结算档位 code。
 * @property reason 自动画质 reason。
 * @property source 选择来源（auto / manualDowngrade 等）。
 * @property result 结算结果。
 * @property locked 本轮是否被锁。
 */
data class AutoQualitySettled(
    val from: String,
    val to: String,
    val reason: AutoQualityReason,
    val source: PlaybackQualitySelectionSource,
    val result: String,
    val locked: Boolean,
) {
    /** 锁类型：ManualDowngrade = manual；其余 = auto。 */
    val mode: String get() = if (source == PlaybackQualitySelectionSource.ManualDowngrade) "manual" else "auto"

    /**
     * An empty companion lets extension functions be called as AutoQualitySettled.name(...).
     */
    companion object
}
