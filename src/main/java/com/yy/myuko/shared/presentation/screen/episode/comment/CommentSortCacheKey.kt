/*
 * Cache key for sorted comments; data class equality makes any change in video, episode, session
 * or sort a separate entry.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

import com.yy.myuko.shared.domain.comment.repository.CommentSortType
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot

internal data class CommentSortCacheKey(
    val videoId: String,
    val episodeNum: Int,
    val session: AccountSessionSnapshot,
    val sortBy: CommentSortType,
)
