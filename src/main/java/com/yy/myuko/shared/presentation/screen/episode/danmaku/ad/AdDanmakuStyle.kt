package com.yy.myuko.shared.presentation.screen.episode.danmaku.ad

/** 广告弹幕的样式：角标或车队。 */
enum class AdDanmakuStyle {
    BADGE,
    CONVOY,
    ;

    /** The style's name in logs and remote config. */
    val wire: String get() = name.lowercase()
}
