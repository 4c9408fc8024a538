/*
 * Keeps picture-in-picture auto-enter fields consistent with the screen mode. Both functions are
 * pure and return the PipState or a copy, so the caller must store the result.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.pip

import com.yy.myuko.shared.presentation.screen.episode.ScreenMode

/** 该屏幕形态下是否允许自动进入画中画：播放器占据主画面的形态（全屏，或竖屏详情页）才允许。 */
val ScreenMode.allowsAutoEnterPip: Boolean
    get() = isFull || this == ScreenMode.NarrowNormal

/**
 * 屏幕形态变化后：新形态不允许自动进入时，关掉自动进入（偏好保留），宽高比清空。
 */
fun clearAutoEnterOutsideSupportedModes(pip: PipState, screenMode: ScreenMode): PipState =
    if (screenMode.allowsAutoEnterPip || (!pip.autoEnterEnabled && pip.autoEnterAspectRatio == null)) {
        // The same instance comes back when the mode allows auto-enter or both fields are already
        // cleared.
        pip
    } else {
        pip.copy(autoEnterEnabled = false, autoEnterAspectRatio = null)
    }

/**
 * 自动进入 PiP 时退出要恢复的屏幕形态：PiP 中保留已记下的形态；自动进入已开启时记下当前形态；
 * 否则清掉，手动进入时再取进入那一刻的形态。
 */
fun prepareAutoEnterScreenModeSnapshot(pip: PipState, screenMode: ScreenMode): PipState = when {
    // The elvis keeps a mode that was already recorded, so a mode change while in PiP does not
    // move the exit target.
    pip.isInPictureInPictureMode -> pip.copy(screenModeToRestoreOnExit = pip.screenModeToRestoreOnExit ?: screenMode)
    pip.autoEnterEnabled -> pip.copy(screenModeToRestoreOnExit = screenMode)
    else -> pip.copy(screenModeToRestoreOnExit = null)
}
