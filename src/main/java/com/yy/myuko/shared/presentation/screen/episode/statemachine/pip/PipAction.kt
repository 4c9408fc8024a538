package com.yy.myuko.shared.presentation.screen.episode.statemachine.pip

import androidx.compose.ui.geometry.Rect
import com.yy.myuko.feature.videoplayer.ui.pip.PipAspectRatio

/**
 * PiP状态机Action
 * 定义PiP相关的用户交互和系统事件
 */
sealed interface PipAction {
    /**
     * 设置自动进入 PiP 的偏好和运行时条件
     */
    data class SetAutoEnterPip(
        val preferred: Boolean,
        val enabled: Boolean,
        val aspectRatio: PipAspectRatio?,
        val sourceRect: Rect
    ) : PipAction

    /**
     * 清除自动进入 PiP 状态
     */
    data object ClearAutoEnterPip : PipAction

    /**
     * 进入画中画模式
     */
    data class EnterPip(
        val currentDanmakuEnabled: Boolean,
        val sourceRect: Rect,
        val aspectRatio: PipAspectRatio?
    ) : PipAction

    /**
     * 退出画中画模式
     */
    data object ExitPip : PipAction
}
