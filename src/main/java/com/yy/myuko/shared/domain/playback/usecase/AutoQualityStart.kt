package com.yy.myuko.shared.domain.playback.usecase

/** 一次起播的自动选档参数：档位上限与近期加权吞吐（无样本为 null）。 */
data class AutoQualityStart(
    val capRank: Int,
    val smoothedThroughputBps: Long?,
)
