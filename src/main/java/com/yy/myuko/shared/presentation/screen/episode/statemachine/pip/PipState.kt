package com.yy.myuko.shared.presentation.screen.episode.statemachine.pip

import com.yy.myuko.feature.videoplayer.ui.pip.PipAspectRatio
import com.yy.myuko.shared.presentation.screen.episode.ScreenMode

/**
 * PiP状态机状态
 * 管理画中画模式相关的所有状态
 */
data class PipState(
    /** 设备是否支持画中画 */
    val isPipSupported: Boolean = false,
    /** 当前是否处于画中画模式 */
    val isInPictureInPictureMode: Boolean = false,
    /** 进入PiP前弹幕的启用状态 */
    val danmakuEnabledBeforePip: Boolean? = null,
    /** 退出PiP时需要恢复的屏幕模式 */
    val screenModeToRestoreOnExit: ScreenMode? = null,
    /** 用户偏好的自动进入 PiP 开关 */
    val autoEnterPreferred: Boolean = false,
    /** 是否允许自动进入 PiP */
    val autoEnterEnabled: Boolean = false,
    /** 自动进入 PiP 的宽高比 */
    val autoEnterAspectRatio: PipAspectRatio? = null
)
