/*
 * Tags each episode-page message as cast-related or general, so consumers can tell them apart.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 播放页提示消息的主题：投屏相关或一般提示。 */
enum class EpisodeMessageTopic {
    General,
    Cast,
}
