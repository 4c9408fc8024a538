/*
 * Three choices for starting playback automatically when the episode page opens.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 进入播放页时是否自动起播：关闭、仅一次、总是。 */
enum class EpisodeAutoStartMode {
    Off,
    Once,
    Always,
}
