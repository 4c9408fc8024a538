/*
 * One-shot navigation events that InteractionViewModel emits: open a video by id, or open one
 * comment within a video.
 */
package com.yy.myuko.shared.presentation.screen.interaction

/** 单次事件：视频跳转 + 评论详情跳转。 */
sealed interface InteractionEffect {
    data class OpenVideo(val videoId: String) : InteractionEffect

    data class OpenComment(val videoId: String, val commentId: String) : InteractionEffect
}
