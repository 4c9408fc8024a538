/*
 * Immutable reference to a comment, holding its text plus deleted and liked flags.
 */
package com.yy.myuko.shared.domain.notification.model

data class CommentRef(
    val id: String,
    val text: String,
    val isDeleted: Boolean,
    val isLiked: Boolean,
)
