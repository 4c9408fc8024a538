package com.yy.myuko.shared.presentation.screen.episode.comment.widget

/** Entries of a comment's long-press menu. */
enum class CommentMenuItem {
    REPLY,
    COPY,
    REPORT,
    DELETE,
}
