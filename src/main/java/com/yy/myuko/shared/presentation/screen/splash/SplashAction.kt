package com.yy.myuko.shared.presentation.screen.splash

/**
 * 开屏页的用户操作。
 */
sealed interface SplashAction {
    /**
     * The page index is not range-checked.
     */
    data class ChangePage(val pageIndex: Int) : SplashAction

    /** 新手引导点「进入」。 */
    data object Enter : SplashAction

    /** 点「跳过」。 */
    data object Skip : SplashAction
}
