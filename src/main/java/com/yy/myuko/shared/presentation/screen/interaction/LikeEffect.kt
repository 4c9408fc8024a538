/*
 * Mirrors InteractionEffect's two one-shot navigation events, opening a video or a comment within
 * a video, as a separate sealed type.
 */
package com.yy.myuko.shared.presentation.screen.interaction

/** 单次事件：视频跳转 + 评论详情跳转。 */
sealed interface LikeEffect {
    data class OpenVideo(val videoId: String) : LikeEffect

    data class OpenComment(val videoId: String, val commentId: String) : LikeEffect
}
