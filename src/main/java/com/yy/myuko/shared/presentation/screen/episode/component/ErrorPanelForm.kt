/*
 * Lets the error panel pick a layout for each player form.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

/** 播放错误面板的形态：竖屏半屏、竖屏全屏、横屏全屏。 */
enum class ErrorPanelForm {
    PortraitHalf,
    PortraitFull,
    LandscapeFull,
}
