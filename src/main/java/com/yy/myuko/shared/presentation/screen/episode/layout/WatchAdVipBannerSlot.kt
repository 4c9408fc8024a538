package com.yy.myuko.shared.presentation.screen.episode.layout

/** 看广告领会员横幅的位置：隐藏、先占位、显示。 */
enum class WatchAdVipBannerSlot {
    Hidden,
    Reserved,
    Visible,
}
