package com.yy.myuko.shared.domain.comment.repository

/** Sort order of a comment list or a reply thread; [apiValue] is what the server takes as `sortBy`. */
enum class CommentSortType(val apiValue: String) {
    HOT("hot"),
    NEW("new"),
}
