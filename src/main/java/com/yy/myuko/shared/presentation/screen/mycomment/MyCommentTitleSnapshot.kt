package com.yy.myuko.shared.presentation.screen.mycomment

import kotlinx.serialization.Serializable

/**
 * 评论标题快照（可序列化）。
 */
@Serializable
data class MyCommentTitleSnapshot(
    val text: String,
    val styleId: String,
    val source: String,
)
