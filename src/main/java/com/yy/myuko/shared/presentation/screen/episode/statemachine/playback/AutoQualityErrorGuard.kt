/*
 * Models the two phases of the fallback after an automatic quality switch: Landed keeps what is
 * needed to switch back, and Reverted records that the switch-back happened. Both carry selection
 * and generation, so a guard can be matched to the episode and load it came from.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import androidx.compose.runtime.internal.StabilityInferred
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection

/**
 * 自动清晰度切换后的播放错误兜底状态，按 [selection] 与 [generation] 区分。
 *
 *  - [Landed]：刚应用了一次自动清晰度切换，记录切换前的 playable 与清晰度，供出错时回退。
 *  - [Reverted]：已回退；[Reverted.renderedAtMs] 非空表示回退后的清晰度已渲染出首帧。
 */
internal sealed interface AutoQualityErrorGuard {

    val selection: EpisodeSelection

    val generation: Long

    /**
     * 自动清晰度切换已应用，保存切换前的 [previousPlayable]、清晰度代码 / 标签与 URL 过期时间。
     */
    @StabilityInferred(parameters = 0)
    data class Landed(
        override val selection: EpisodeSelection,
        override val generation: Long,
        val previousPlayable: Playable,
        val previousQualityCode: String,
        val previousQualityLabel: String,
        val previousUrlExpiresAtEpochMs: Long?,
    ) : AutoQualityErrorGuard

    /**
     * With renderedAtMs=1_000, activeAt is true up to nowMs 30_999 and false from 31_000; the
     * window starts at the first rendered frame, not at the revert.
     */
    @StabilityInferred(parameters = 1)
    data class Reverted(
        override val selection: EpisodeSelection,
        override val generation: Long,
        val renderedAtMs: Long? = null,
    ) : AutoQualityErrorGuard {

        /** 尚未渲染首帧，或首帧渲染后不足 30 秒时仍生效。 */
        fun activeAt(nowMs: Long): Boolean = renderedAtMs == null ||
            nowMs - renderedAtMs.toLong() < 30_000L
    }
}
