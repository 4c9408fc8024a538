package com.yy.myuko.shared.presentation.screen.episode.danmaku.like

import com.yy.myuko.shared.domain.danmaku.error.DanmakuError

/** 点赞结果。 */
sealed interface DanmakuLikeOutcome {
    /** 成功：[like] 为本次的目标值。 */
    data class Succeeded(val like: Boolean) : DanmakuLikeOutcome

    /** 失败：[error] 为失败原因。 */
    data class Failed(val error: DanmakuError) : DanmakuLikeOutcome

    /** 跳过：[decision] 为跳过时的决议。 */
    data class Skipped(private val decision: DanmakuLikeDecision) : DanmakuLikeOutcome
}
