package com.yy.myuko.shared.presentation.screen.episode.statemachine.screenmode

/**
 * Each effect compares by class and flag only. The two flag-carrying effects never equal each
 * other, even when both hold true.
 */
sealed interface ScreenModeEffect {
    /** 设置横向(true)/恢复竖向(false)屏幕方向 */
    data class SetLandscapeMode(val enabled: Boolean) : ScreenModeEffect

    /** 显示(true)/隐藏(false)系统栏 */
    data class SetSystemBarsVisible(
        /**
         * Equality follows the flag alone, so repeated requests for the same visibility compare
         * equal.
         */
        val visible: Boolean,
    ) : ScreenModeEffect

    /**
     * Singleton; every reference shares one instance, and equality is by class.
     */
    data object NavigateBack : ScreenModeEffect
}
