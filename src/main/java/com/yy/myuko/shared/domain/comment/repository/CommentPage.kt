package com.yy.myuko.shared.domain.comment.repository

import com.yy.myuko.shared.presentation.screen.episode.domain.Comment

/** One page of comments or replies; [total] counts all items, [pages] all pages. */
data class CommentPage(
    val comments: List<Comment>,
    val total: Int,
    val pages: Int,
)
