package com.yy.myuko.shared.presentation.screen.episode.comment.widget

/** Entries of a comment's long-press menu. */
enum class CommentMenuItem(val description: String) {
    REPLY("回复"),
    COPY("复制"),
    REPORT("举报"),
    DELETE("删除"),
}
