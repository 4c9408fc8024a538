/*
 * Captures the loaded comments for one sort together with the total count, page index and whether
 * more pages remain.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

import com.yy.myuko.shared.presentation.screen.episode.domain.Comment

internal data class CommentSortSnapshot(
    val comments: List<Comment>,
    val totalCount: Int,
    val pageIndex: Int,
    val hasMore: Boolean,
)
