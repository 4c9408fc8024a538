package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.shared.domain.episode.model.EpisodeKey

/** 进入播放后的续播位置解析阶段。 */
sealed interface ContinueWatchingResolution {
    /** 正在查历史；[lookupSelection] 为空时查当前选集，非空时按换线前的选集查。 */
    data class Resolving(val lookupSelection: EpisodeSelection?) : ContinueWatchingResolution

    /** 已得到续播位置，等待跳转。 */
    data class ReadyToSeek(val request: ContinueWatchingSeekRequest) : ContinueWatchingResolution

    /** 无需（或已完成）续播跳转。 */
    data object Completed : ContinueWatchingResolution
}

/**
 * 一次续播跳转：在 [playable] 上把 [selection] 跳到 [targetPositionMs]。
 * [shouldPrompt] 为真时提示"已为你续播"；[clearHistory] 为真时跳转后清掉旧的历史位置。
 */
data class ContinueWatchingSeekRequest(
    val selection: EpisodeSelection,
    val playable: Playable,
    val targetPositionMs: Long,
    val episodeKey: EpisodeKey? = null,
    val initialEpisodeName: String? = null,
    val durationMs: Long = 0L,
    val shouldPrompt: Boolean = false,
    val isAutoResume: Boolean = false,
    val sameEpisode: Boolean = false,
    val clearHistory: Boolean = false,
)
