package com.yy.myuko.shared.presentation.screen.episode.statemachine.screenmode

/**
 * 屏幕模式状态机的输入 Action。
 */
sealed interface ScreenModeAction {
    /**
     * Stateless singleton; equality is by class.
     */
    data object ReapplyScreenMode : ScreenModeAction

    /**
     * Equality needs both flags, so the same isFull with a different isWide is a distinct action.
     * The constructor takes isWide then isFull.
     */
    data class SetFullscreen(val isWide: Boolean, val isFull: Boolean) : ScreenModeAction

    /**
     * Carries only the ratio flag. It never equals a SetFullscreen holding the same isWide, since
     * each equals checks its own class.
     */
    data class ChangeViewportRatio(val isWide: Boolean) : ScreenModeAction

    /**
     * Singleton like ReapplyScreenMode, with class-based equality.
     */
    data object PressBack : ScreenModeAction
}
