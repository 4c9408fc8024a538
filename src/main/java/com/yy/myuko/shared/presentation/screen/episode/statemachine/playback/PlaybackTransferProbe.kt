/*
 * Holds one transfer observation; the progressing getter recomputes its verdict on every read from
 * the two nullable fields, and fastNetwork takes no part in it.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import androidx.compose.runtime.internal.StabilityInferred

/**
 * 单次探针观测。
 *
 * @property noDataDurationMs 无数据连续时长（ms）；`null` 表示拿不到该字段。
 * @property throughputBps 吞吐量；`null` 表示拿不到该字段。
 * @property fastNetwork 是否快网络。
 */
@StabilityInferred(parameters = 1)
public data class PlaybackTransferProbe(
    val noDataDurationMs: Long?,
    val throughputBps: Long?,
    val fastNetwork: Boolean,
) {
    /** 传输是否视为「活跃」，委托判定函数 [isPlaybackTransferProgressing]。 */
    val progressing: Boolean
        get() = isPlaybackTransferProgressing(noDataDurationMs, throughputBps)
}

/**
 * A present no-data duration decides alone: 1200 ms gives true and 1500 gives false, whatever the
 * throughput. Only when it is null does throughput decide, with null counted as 0.
 */
fun isPlaybackTransferProgressing(
    noDataDurationMs: Long?,
    throughputBps: Long?
): Boolean = noDataDurationMs?.let { it < 1_500L } ?: ((throughputBps ?: 0L) > 0L)
